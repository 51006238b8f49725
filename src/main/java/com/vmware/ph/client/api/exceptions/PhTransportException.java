package com.vmware.ph.client.api.exceptions;

/**
 * A retryable failure of the transport: no connection, an I/O error, a proxy or timeout status.
 */
public class PhTransportException extends PhClientConnectionException {

   private static final long serialVersionUID = 1L;

   public PhTransportException(String message) {
      this(message, null);
   }

   public PhTransportException(String message, Throwable cause) {
      super(message, cause, true);
   }
}
