package com.vmware.ph.client.api.exceptions;

/**
 * The PH server answered with an HTTP status that is not a success.
 */
public class SuperColliderException extends PhClientConnectionException {

   private static final long serialVersionUID = 1L;

   private final int responseCode;

   public SuperColliderException(String message, int responseCode, boolean retryable) {
      super(message, null, retryable);
      this.responseCode = responseCode;
   }

   public int getResponseCode() {
      return responseCode;
   }
}
