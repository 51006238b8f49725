package com.vmware.ph.exceptions;

/**
 * Thrown for a condition that only a defect in the library can cause.
 */
public class Bug extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public Bug(String message) {
      super(message);
   }

   public Bug(String message, Throwable cause) {
      super(message, cause);
   }
}
