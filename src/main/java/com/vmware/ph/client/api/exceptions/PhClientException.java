package com.vmware.ph.client.api.exceptions;

/**
 * An unchecked failure of the PH client that the caller cannot recover from programmatically.
 */
public class PhClientException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public PhClientException(String message) {
      super(message);
   }
}
