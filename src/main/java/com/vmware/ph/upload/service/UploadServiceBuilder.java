/*
 * Resolves the upload server URL for a chosen environment by reading a classpath properties
 * resource on every call, layered over the JVM system properties. getServerUrl hands loading to a
 * shared static PropertiesLoader and then picks the production or test key. Any failure to find or
 * read the resource surfaces as a Bug.
 */
package com.vmware.ph.upload.service;

import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the default upload server URLs from the client configuration.
 */
public class UploadServiceBuilder {

   private static final Logger log = LoggerFactory.getLogger(UploadServiceBuilder.class);


   /**
    * The name of the properties file, that contains the
    * default configuration properties.
    */
   public final static String CLIENT_CONFIG_PROPERTIES = "client-config.properties";
   /**
    * The name of the production server URL default configuration property.
    *
    * @see #CLIENT_CONFIG_PROPERTIES
    */
   final static String PH_PRODUCTION_SERVER_URL_KEY = "ph-prod-server.url";
   /**
    * The name of the test server URL default configuration property.
    *
    * @see #CLIENT_CONFIG_PROPERTIES
    */
   final static String PH_TEST_SERVER_URL_KEY = "ph-test-server.url";

   public enum Environment {
      PRODUCTION, TESTING
   }

   /**
    * Shared by all calls; nothing caches the loaded properties, so every getServerUrl call reads
    * the resource again.
    */
   private static PropertiesLoader propertiesLoader = new PropertiesLoader();

   /**
    * Retrieves the upload service's default server URL.
    *
    * @param environment     Either {@code Environment.PRODUCTION} or {@code Environment.TESTING} constants.
    * @return the production service URL or the test service URL, depending on the {@code environment} parameter.
    */
   public static String getServerUrl(Environment environment) {
      Properties props = propertiesLoader.loadDefaultConfigProps();
      String serverUrl = null;
      // Any value other than PRODUCTION, including null, falls through to the test key, since
      // equals on the constant accepts a null argument.
      if (Environment.PRODUCTION.equals(environment)) {
         serverUrl = props.getProperty(PH_PRODUCTION_SERVER_URL_KEY);
      } else {
         serverUrl = props.getProperty(PH_TEST_SERVER_URL_KEY);
      }
      // Null when neither the file nor the system properties define the chosen key.
      return serverUrl;
   }

   /**
    * Helper component for loading the default configuration properties file.
    */
   static class PropertiesLoader {

      private final ClassLoader classLoader;

      PropertiesLoader() {
         // Resources are looked up through the loader that loaded UploadServiceBuilder, not the
         // thread context loader.
         classLoader = UploadServiceBuilder.class.getClassLoader();
      }

      /**
       * Loads the default configuration properties.
       *
       * @return an instance of {@link Properties} that contains the
       *      default configuration properties, backed by the system properties. Never {@code null}.
       * @throws Bug          if it failed to locate or read the default config file.
       */
      public Properties loadDefaultConfigProps() {
         // System properties act only as defaults, so a system property named ph-test-server.url
         // is used only when the file does not set that key.
         Properties props = new Properties(System.getProperties());
         // A missing resource yields a null stream, and load then throws NullPointerException,
         // which is why that exception is caught with IOException.
         try (InputStream inputStream = classLoader.getResourceAsStream(CLIENT_CONFIG_PROPERTIES)) {
            props.load(inputStream);
         } catch (IOException | NullPointerException e) {
            log.error(e.toString(), e);
            throw new Bug(
                  String.format("Failed to load the default config '%s'", CLIENT_CONFIG_PROPERTIES), e);
         }
         return props;
      }
   }
}
