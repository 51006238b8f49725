package com.vmware.ph.io;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;

public class IOUtils {

   /**
    * Closes the given resource, if any, without throwing. A failure is logged to the given logger,
    * or dropped when the logger is null.
    */
   public static void closeQuietly(Closeable closeable, Logger log) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         if (log != null) {
            log.warn("Failed to close " + closeable, e);
         }
      }
   }
}
