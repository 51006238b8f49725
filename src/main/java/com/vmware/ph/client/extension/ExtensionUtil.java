package com.vmware.ph.client.extension;

import java.util.ServiceLoader;

/**
 * Loads the optional extensions of the library, registered under {@code META-INF/services}.
 */
public class ExtensionUtil {

   private static final ExtensionUtil INSTANCE = new ExtensionUtil();

   public static ExtensionUtil getInstance() {
      return INSTANCE;
   }

   /**
    * @return the first implementation registered for the type, or null when none is
    */
   public <T> T loadExtension(Class<T> extensionType) {
      return ServiceLoader.load(extensionType, extensionType.getClassLoader()).findFirst().orElse(null);
   }
}
