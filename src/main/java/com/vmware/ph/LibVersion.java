/*
 * Reports the library's version string by reading the api.version property from a classpath
 * properties resource and caching the result in a static field. getFullVersion loads it lazily
 * through the path-based loader. That loader opens the resource and hands the stream to the
 * stream-based loader. A missing resource, an unreadable stream, an unfiltered placeholder or an
 * absent property each yield DEV instead of throwing.
 */
package com.vmware.ph;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for providing the current Producer Library version.
 */
public class LibVersion
{
   private static final Logger log = LoggerFactory.getLogger(LibVersion.class);

   static final String DEFAULT_DEV_VERSION = "DEV";
   private static final String DEFAULT_VERSION_USED_MSG =
      "The version string will be reported as " + DEFAULT_DEV_VERSION;

   /**
    * Complete version usually format found in GAV (group:artifact:version) of Maven artifacts. Example: 2.5.89173.
    */
   private static volatile String fullVersion = null;

   /**
    * @return Complete version usually format found in GAV (group:artifact:version) of Maven artifacts. Example:
    * 2.5.89173.
    */
   public static final String getFullVersion()
   {
      // Every loader path returns a non-null string, so once a value is stored, later calls return
      // it without reading the resource again.
      if (fullVersion == null) {
         fullVersion = loadFullVersion("/version.properties");
      }
      return fullVersion;
   }

   /**
    * Package-private and parameterized by path, so other resources can be resolved the same way; a
    * null stream from getResourceAsStream means the resource is absent and leaves DEV.
    */
   static String loadFullVersion(String versionResourcePath)
   {
      String result = DEFAULT_DEV_VERSION;

      InputStream versionResourceStream = LibVersion.class.getResourceAsStream(versionResourcePath);
      if (versionResourceStream != null) {
         result = loadFullVersion(versionResourceStream);
      } else {
         log.warn("API version cannot be loaded from /version.properties" +
                  " because the resource is missing." +
                  " Check your app packaging script." +
                  " " + DEFAULT_VERSION_USED_MSG);
      }

      return result;
   }

   /**
    * Closes the stream it is given in every outcome, so the caller must not reuse it afterwards.
    */
   private static String loadFullVersion(InputStream versionResourceStream)
   {
      String result = DEFAULT_DEV_VERSION;

      try {
         Properties versionProperties = new Properties();
         versionProperties.load(versionResourceStream);

         // A resource without api.version yields DEV through the default argument.
         String apiVersion = versionProperties.getProperty("api.version", DEFAULT_DEV_VERSION);
         // The literal ${revision} is the unsubstituted build property, so it is reported as DEV
         // rather than passed through as a version.
         if ("${revision}".equals(apiVersion)) {
            log.warn("API version cannot be loaded from version.properties because the actual values have not been" +
                     " set. That indicates a dev environment which is cleaned/rebuilt through the IDE and not through" +
                     " Maven." +
                     " " + DEFAULT_VERSION_USED_MSG + " (single component instead of the three-component" +
                     " version 2.5.89173)." +
                     " If you need full version, you should rebuild through Maven.");
         } else {
            result = apiVersion;
         }
      } catch(IOException e) {
         log.warn("API version cannot be loaded from /version.properties" +
                  " because the resource cannot be read." +
                  " " + DEFAULT_VERSION_USED_MSG + "'." +
                 " Check the underlying exception.", e);
      } finally {
         // A failure to close is logged at debug only and never replaces the computed result.
         try {
            versionResourceStream.close();
         } catch(IOException e) {
            log.debug("Ignoring error while closing version.properties resource stream.", e);
         }
      }

      return result;
   }
}
