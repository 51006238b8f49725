/*
 * Checks arguments and throws IllegalArgumentException on failure: notNull puts the argument name
 * into its message, and isTrue uses the given message as is.
 */
package com.vmware.ph.client.api.util;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public class PhValidate {

   public static void notNull(Object value, String name) {
      if (value == null) {
         throw new IllegalArgumentException("The " + name + " argument must not be null.");
      }
   }

   public static void isTrue(boolean condition, String message) {
      if (!condition) {
         throw new IllegalArgumentException(message);
      }
   }
}
