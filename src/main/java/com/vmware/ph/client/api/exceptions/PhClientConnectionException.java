package com.vmware.ph.client.api.exceptions;

/**
 * A failure to communicate with the PH server. A retryable one may succeed when tried again.
 */
public class PhClientConnectionException extends Exception {

   private static final long serialVersionUID = 1L;

   private final boolean retryable;

   public PhClientConnectionException(Throwable cause) {
      super(cause);
      this.retryable = false;
   }

   public PhClientConnectionException(String message, Throwable cause, boolean retryable) {
      super(message, cause);
      this.retryable = retryable;
   }

   public boolean isRetryable() {
      return retryable;
   }
}
