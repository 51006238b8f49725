package com.vmware.ph.client.api.exceptions;

import java.io.IOException;

/**
 * A payload could not be written to the audit file, so it is not sent.
 */
public class AuditFileWritingFailedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public AuditFileWritingFailedException(IOException cause) {
      super(cause);
   }
}
