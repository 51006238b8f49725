package com.vmware.ph.upload.exception;

/**
 * An unchecked failure of an upload task that is not a {@code PhClientConnectionException}, such
 * as the IOException of opening the URL to upload.
 */
public class ConnectionException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ConnectionException(Throwable cause) {
      super(cause);
   }
}
