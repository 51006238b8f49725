package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.extension.ExtensionUtil;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.extension.AuditFilePayloadExtension;
import com.vmware.ph.upload.rest.HttpBuilder;
import com.vmware.ph.upload.rest.JitteringRepeatableInvocationStrategy;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.Function;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.annotation.NotThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setters change plain fields without synchronisation, so one builder must not be shared between
 * threads. build may be called repeatedly, and each call creates a new HttpBuilder.
 */
@NotThreadSafe
public class PhClientBuilder implements Cloneable {
   
   static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

   private static TempFolderSystemPropertyLoader tempFolderLoader =
            new TempFolderSystemPropertyLoader();
   /**
    * Computed once at class initialisation, so tempFolderLoader must stay declared above this line
    * or it would still be null here. Swapping tempFolderLoader later does not change this or the
    * folders derived from it. Example: java.io.tmpdir "/tmp" gives "/tmp/vmware/ceip/",
    * "/tmp/vmware/ceip/audit/" and "/tmp/vmware/ceip/buffering/".
    */
   private static final String CEIP_FOLDER = getTempFolderForCeipProgram();
   static final String AUDIT_FOLDER = CEIP_FOLDER + "audit" + File.separator;
   static final String BUFFER_FOLDER = CEIP_FOLDER + "buffering" + File.separator;

   static final String AUDIT_FILE_NAME = "sent-to-vmware.txt";
   static final boolean DEFAULT_AUDIT_FILE_ROTATION_ENABLED = true;
   static final int DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES = 8 * 1024 * 1024; // 8M
   static final int DEFAULT_AUDIT_FILE_HISTORY_COUNT = 3;
   
   // 1MB minimum buffer size
   private static final long MINIMAL_BUFFER_SIZE_IN_BYTES = 1024L * 1024;
   // 5MB
   static final long DEFAULT_BUFFER_SIZE_IN_BYTES = 5L * 1024 * 1024;
   // one week
   static final long DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS = 7L * 24 * 60 * 60 * 1000;
   private static final Logger log =
            LoggerFactory.getLogger(PhClientBuilder.class);

   /* required params */
   private final String phServerUrl;
   private final Collector collector;
   private final PhClientImplInstantiator phClientInstantiator;
   private final ExtensionUtil extensionUtil = ExtensionUtil.getInstance();
   private final Function<String, HttpBuilder> httpBuilderFactory = url -> new HttpBuilder(URI.create(url));

   /* optional params */
   private ProxySettingsProvider proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;
   private ProxySettings proxySettings;
   private PayloadAuditPersister payloadAuditPersister;

   private int maxRetries = 3;
   private Duration maxBackoffDuration = Duration.ofSeconds(64);
   private Duration minJitterDuration = Duration.ofMillis(500);

   private int maxConnectionsTotal = 30;
   private int maxConnectionsPerRoute = 10;
   private int connectionTimeout = 60000;

   private AuditFileConfig auditFileConfig;
   private long bufferSizeInBytes = DEFAULT_BUFFER_SIZE_IN_BYTES;
   private long bufferUploadPeriodMillis = DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS;
   private String bufferFolder;

   private KeyStore ks;
   private CeipConfigProvider ceipConfigProvider;

   private boolean enableBuffering = true;

   // determine if use separate executor for manifest rest call
   private boolean useSeparateManifestExecutor = true;


   /**
    * Creates the builder for the given server and collector.
    *
    * @param phServerUrl The address (scheme, host and port) to the PH server to which all requests
    *                    should be directed.
    * @param collector   The Collector
    */
   private PhClientBuilder(final String phServerUrl,
                           final Collector collector) {
      // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
      // "". Rethrowing makes both cases an IllegalArgumentException.
      try {
         Validate.notEmpty(phServerUrl, "The phServerUrl is required");
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.phServerUrl = phServerUrl;
      // The collector is not checked. A null collector fails just below, in getCollectorId, with a
      // NullPointerException.
      this.collector = collector;
      this.phClientInstantiator = new PhClientImplInstantiator();
      // The audit file is kept per collector id, so collectors do not share one file. Defaults:
      // rotation on, 8 * 1024 * 1024 = 8388608 bytes per file, 3 history files.
      this.auditFileConfig = new AuditFileConfig(
               AUDIT_FOLDER
                        + collector.getCollectorId()
                        + File.separator
                        + AUDIT_FILE_NAME,
               DEFAULT_AUDIT_FILE_ROTATION_ENABLED,
               DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES,
               DEFAULT_AUDIT_FILE_HISTORY_COUNT);
      // The buffer folder is also per collector and keeps its trailing separator. Example:
      // "/tmp/vmware/ceip/buffering/<collectorId>/".
      bufferFolder = BUFFER_FOLDER + collector.getCollectorId() + File.separator;
      // Until setCeipConfigProvider is called, CEIP counts as always enabled.
      ceipConfigProvider = () -> {
         return true;
      };
   }

   /**
    * Creates new {@link PhClientBuilder} instance for specified environment and
    * collector.
    *
    * @param env       The {@link UploadServiceBuilder.Environment} to use.
    * @param collector The collector to use.
    */
   public static PhClientBuilder create(UploadServiceBuilder.Environment env, Collector collector) {
      String serverUrl = UploadServiceBuilder.getServerUrl(env);

      // Only null is caught here. An empty URL reaches the constructor and fails there with
      // IllegalArgumentException.
      if (serverUrl == null) {
         throw new PhClientException(
                  "The PhClientBuilder is configured with empty serverUrl property. " +
                           "This is not programatically recoverable error and the program " +
                  "cannot continue. This issue may occur if the configuration file " +
                  "client-config.properties is missing from the classpath, or if its " +
                           "content is incorrectly changed. Please contact the PH library dev team.");
      }

      return new PhClientBuilder(serverUrl, collector);
   }

   public static PhClientBuilder createForSimpleFileUploads(UploadServiceBuilder.Environment env,
         Collector collector) {
      // setEnableBuffering is private, so this factory is the only way to turn buffering off.
      return create(env, collector).setEnableBuffering(false);
   }

   /**
    * Creates new {@link PhClientBuilder} instance for specified arbitrary
    * server url and collector.
    *
    * @param collector The collector to use.
    */
   public static PhClientBuilder createForCustomServer(String serverUrl, Collector collector) {
      // No check happens here; the constructor rejects a null or empty serverUrl.
      return new PhClientBuilder(serverUrl, collector);
   }

   /**
    * Sets the proxy settings provider.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setProxyProvider(final ProxySettingsProvider proxySettingsProvider) {
      try {
         Validate.notNull(proxySettingsProvider);  
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   /**
    * Sets the payload audit persister which will persist the content sent to VMware for audit purpose. If this method
    * is not called, {@link com.vmware.ph.extension.AuditFilePayloadExtension} will be used to persist all payloads for
    * audit purpose when it can be loaded; otherwise audit is disabled.
    *
    * @param payloadAuditPersister The instance of {@link PayloadAuditPersister} to persist audit.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setPayloadAuditPersister(final PayloadAuditPersister payloadAuditPersister) {
      try {
         Validate.notNull(payloadAuditPersister);  
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.payloadAuditPersister = payloadAuditPersister;
      return this;
   }

   @SuppressWarnings("javadoc")
   public PhClientBuilder setProxySettings(final ProxySettings proxySettings) {
      try {
         Validate.notNull(proxySettings);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.proxySettings = proxySettings;
      return this;
   }

   /**
    * Set maximum number of retries to attempt for report upload.
    *
    * @param maxRetries maximum number of times to attempt upload before permanently failing.
    */
   public PhClientBuilder setMaxRetries(final int maxRetries) {
      // Zero and negatives are rejected with IllegalArgumentException. The default is 3.
      Validate.isTrue(maxRetries > 0, "The maxRetries argument must be a non-zero, positive integer.");
      this.maxRetries = maxRetries;
      return this;
   }

   /**
    * Set maximum duration to wait between retries for report
    * upload.
    *
    * @param maxBackoffDuration maximum duration to wait between retries for report
    *                           upload.
    */
   public PhClientBuilder setMaxBackoffDuration(final Duration maxBackoffDuration) {
      // Zero is accepted. A null Duration fails on isNegative with NullPointerException, not
      // IllegalArgumentException.
      Validate.isTrue(!maxBackoffDuration.isNegative(),
                     "The maxBackoffDuration argument must be a non-negative Duration.");
      this.maxBackoffDuration = maxBackoffDuration;
      return this;
   }

   /**
    * Set minimum duration to add to retry attempts for report
    * upload.
    *
    * @param minJitterDuration minimum duration to add to retry attempts for report
    *                          upload.
    */
   public PhClientBuilder setMinJitterDuration(final Duration minJitterDuration) {
      // Same rules as maxBackoffDuration: zero is allowed and null gives NullPointerException.
      Validate.isTrue(!minJitterDuration.isNegative(),
                     "The minJitterDuration argument must be a non-negative Duration.");
      this.minJitterDuration = minJitterDuration;
      return this;
   }

   /**
    * Set the {@link AuditFileConfig} to be used for the underlying {@link PayloadAuditPersister} 
    * if such is not explicitly set. If a {@link PayloadAuditPersister} is set in the builder, 
    * then this config will not be used.
    * 
    * @param config the {@link AuditFileConfig} to use. 
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setAuditFileConfig(final AuditFileConfig config) {
      try {
         Validate.notNull(config);   
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      
      this.auditFileConfig = config;
      return this;
   }
   
   /**
    * Set the size in bytes of the buffer which the buffering API supports the PH library. The buffering 
    * API is enabled by default. 
    * @param bufferSizeInBytes the buffer size. 
    * @return The instance of {@link PhClientBuilder} for chain calls. 
    * @throws IllegalArgumentException when the bufferSizeInBytes parameter is less than the minimum - 1MB
    */
   public PhClientBuilder setBufferSizeInBytes(final long bufferSizeInBytes) {
      // The bound is inclusive: exactly 1048576 bytes (1 MiB) is accepted. The default is 5242880
      // bytes (5 MiB).
      if (bufferSizeInBytes < MINIMAL_BUFFER_SIZE_IN_BYTES) {
         throw new IllegalArgumentException("The buffering API needs at least " + MINIMAL_BUFFER_SIZE_IN_BYTES + " bytes of size to function correctly. The provided value is lower and as a result the PhClient creation fails. "
                  + "Please provide a value that larger or equal to the minimal.");
      } else {
         this.bufferSizeInBytes = bufferSizeInBytes;   
      }
      
      return this;
   }
   
   /**
    * Set the period of time in milliseconds since the last upload of buffered data, 
    *    after which another upload attempt will be executed. 
    * @param bufferUploadPeriodMillis - the period of time in milliseconds since the last upload. 
    * @throws IllegalArgumentException when bufferUploadPeriodMillis &lt; 0.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setBufferUploadPeriodMillis(long bufferUploadPeriodMillis) {
      // Only negatives are rejected; 0 is accepted. The default is 7 * 24 * 3600 * 1000 =
      // 604800000 ms.
      if (bufferUploadPeriodMillis < 0) {
         throw new IllegalArgumentException("bufferUploadPeriodMillis is the period of time in milliseconds " + 
                  "since the last upload of buffered data, after which another upload attempt will be executed. " + 
                  "It must be positive, but it is = " + bufferUploadPeriodMillis + ". "
                  + "Please pass a positive value.");
      } else {
         this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;   
      }
      
      return this;
   }
   
   /**
    * Set a non-default buffer, where the buffering API will save buffered accross restarts data.
    * By default uses the temp folder of the local user as a root to keep the folder. 
    * @param bufferFolder the buffer folder path. May be configured at whichever, even at some network location, 
    *    as long as it is a writable and a valid folder path.
    * @throws IllegalArgumentException when bufferFolder is blank.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setBufferFolder(String bufferFolder) {
      // Rejects null, empty and whitespace-only values. Unlike the default, no trailing separator
      // is added.
      if (StringUtils.isBlank(bufferFolder)) {
         throw new IllegalArgumentException("You are trying to change the default buffer folder, but the provided bufferFolder value is blank. "
                  + "The Buffering API cannot work without a buffer folder and as a result the PhClient cannot be created. "
                  + "Please provide a non-blank value for bufferFolder, or not call this method and use the default $TMP subfolder value.");
      } else {
         this.bufferFolder = bufferFolder;   
      }
      
      return this;
   }

   /**
    * Set the total number of concurrent connections to the Passive Health Service for this client.
    *
    * @param maxConnectionsTotal the total maximum concurrent connections for all routes allowed for this client.
    * @return this {@link PhClientBuilder} for chain calls.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setMaxConnectionsTotal(final int maxConnectionsTotal) {
      // Not validated; the value goes to HttpBuilder unchanged. The default is 30.
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   /**
    * Set the maximum number of concurrent connections to each of the Passive Health Service endpoints for this client.
    *
    * @param maxConnectionsPerRoute the maximum number of concurrent connections for a given route allowed for this
    * client.
    * @return this {@link PhClientBuilder} for chain calls.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setMaxConnectionsPerRoute(final int maxConnectionsPerRoute) {
      // Not validated. The default is 10 per route, below the total of 30.
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   /**
    * Set the number of milliseconds to wait when connecting to the Passive Heath Service.
    *
    * @param connectionTimeout the timeout in milliseconds when connecting.
    * @return this {@link PhClientBuilder} for chain calls.
    */
   @SuppressWarnings("javadoc")
   public PhClientBuilder setConnectionTimeout(final int connectionTimeout) {
      // Not validated. The default is 60000 ms, i.e. 60 s.
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   /**
    * Sets the {@link CeipConfigProvider} for the builder. If no config provider is specified, CEIP enablement will be
    * permanently set to true.
    * @param ceipConfigProvider an instance of {@link CeipConfigProvider}.
    * @return this {@link PhClientBuilder} for chain calls.
    */
   public PhClientBuilder setCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {
      try {
         Validate.notNull(ceipConfigProvider);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.ceipConfigProvider = ceipConfigProvider;
      return this;
   }

   /**
    * Set the certificates which are trusted.
    *
    * @param trustedCertificates array of trusted x509 certificates.
    * @return this {@link PhClientBuilder} for chain calls.
    * @throws java.security.cert.CertificateException
    */
   public PhClientBuilder setAcceptedIssuers(final X509Certificate[] trustedCertificates) throws CertificateException {
      try {
         // notEmpty rejects an empty array, and noNullElements rejects null entries, both with
         // IllegalArgumentException. A null array throws NullPointerException, which is rethrown
         // as IllegalArgumentException.
         Validate.notEmpty(trustedCertificates);
         Validate.noNullElements(trustedCertificates);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      try {
         // Each call starts a new, empty in-memory keystore, so certificates from an earlier call
         // are dropped rather than added to.
         ks = KeyStore.getInstance(KeyStore.getDefaultType());
         ks.load(null, null);

         int cnt = 1;
         for (X509Certificate cert : trustedCertificates) {
            // The alias gets a 1-based counter, so certificates with the same subject do not
            // overwrite each other. Example: two certs for "CN=a" become "CN=a_1" and "CN=a_2".
            ks.setCertificateEntry(cert.getSubjectDN().getName() + "_" + cnt++, cert);
         }
      } catch (IOException | NoSuchAlgorithmException | KeyStoreException e) {
         final String msg =
                  "This should never happen. You should investigate further: " + e.getMessage();
         log.error(msg, e);
         // These checked failures come from creating or initialising a default-type keystore. They
         // are reported as Bug, not as the declared CertificateException.
         throw new Bug(msg, e);
      }

      return this;
   }
   
   /**
    * Sets whether a separate executor is used for manifest requests.
    * @param value true to build a separate executor for manifest requests, false to share the upload executor.
    */
   @SuppressWarnings("javadoc")
   public void setUseSeparateManifestExecutor(final boolean value) {
      useSeparateManifestExecutor = value;
   }

   /**
    * Builds the PhClientImpl instance.
    *
    * @return the PhClientImpl instance.
    */
   public PhClient build() {

      log.debug("building PhClientImpl with audit file : " + auditFileConfig.getFilePath());
      log.debug("building PhClientImpl with buffering folder : " + bufferFolder);
      // Must run before the client is created, because it fills payloadAuditPersister. After the
      // first build the persister is no longer null, so later builds reuse it and ignore any later
      // setAuditFileConfig.
      initPayloadAuditPersister();

      HttpBuilder builder = httpBuilderFactory.apply(phServerUrl);

      log.debug("building PhClientImpl with ssl CA keystore: {}", ks);

      // Without setAcceptedIssuers no trust managers are given to the builder, and its own default
      // applies.
      if (ks != null) {
         try {
            TrustManagerFactory factory =
                     TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ks);
            TrustManager[] trustManagers = factory.getTrustManagers();
            builder.withTrustManagers(trustManagers);
         } catch (NoSuchAlgorithmException | KeyStoreException e) {
            String message =
                     "Initialization of TrustManagerFactory failed because of " + e.getMessage()
                              + ". Please, contact the system administrators with this error.";
            log.error(message, e);
            throw new Bug(message, e);
         }
      }

      // maxBackoffDuration and minJitterDuration are not passed here. They only take effect on the
      // manifest executor, so they are ignored when useSeparateManifestExecutor is false.
      builder.withMaxConnectionsPerRoute(maxConnectionsPerRoute)
             .withMaxRetries(maxRetries)
             .withConnectionTimeout(connectionTimeout)
             .withMaxConnectionsTotal(maxConnectionsTotal);
      // Explicit proxySettings take precedence over the provider. If neither was set, the
      // no-proxy provider is passed on.
      if (proxySettings != null) {
         builder.withProxySettings(proxySettings);
      } else {
         builder.withProxyProvider(proxySettingsProvider);
      }

      PhRestClient phRestService = builder.build();
      ProxyAwareHttpExecutor httpExecutor = builder.buildExecutor(phRestService);
      // Both executors share the same PhRestClient. Only the manifest one gets an explicit
      // jittering strategy.
      if (useSeparateManifestExecutor) {
         ProxyAwareHttpExecutor manifestHttpExecutor = builder.buildExecutor(phRestService);
         // explicitly set the RepeatableInvocationStrategy for the manifestHttpExecutor
         if (manifestHttpExecutor != null) {
            manifestHttpExecutor.setRepeatableInvocationStrategy(new JitteringRepeatableInvocationStrategy(
               maxBackoffDuration, minJitterDuration));
         }
         // pass the separate executor for manifest requests
         return phClientInstantiator.createPhClient(payloadAuditPersister, collector,
                                                    bufferUploadPeriodMillis, bufferSizeInBytes,
                                                    bufferFolder, ceipConfigProvider, httpExecutor, manifestHttpExecutor, phRestService, enableBuffering);
      } else {
         return phClientInstantiator.createPhClient(payloadAuditPersister, collector,
                                                    bufferUploadPeriodMillis, bufferSizeInBytes,
                                                    bufferFolder, ceipConfigProvider, httpExecutor, phRestService, enableBuffering);
      }
   }

   private void initPayloadAuditPersister() {
      // An explicitly set persister always wins, and auditFileConfig is then never used.
      if (payloadAuditPersister == null) {
         AuditFilePayloadExtension extension =
                  extensionUtil.loadExtension(AuditFilePayloadExtension.class);

         if (extension == null) {
            log.debug("No PayloadAuditExtension loaded. Audit is disabled - using PayloadAuditPersister.NO_AUDIT.");
            // No audit extension on the classpath means payloads are not audited at all.
            payloadAuditPersister = PayloadAuditPersister.NO_AUDIT;
         } else {
            log.debug(
                     "PayloadAuditExtension successfully loaded. Setting auditFileConfig to it with filePath = {}",
                     auditFileConfig.getFilePath());
            extension.setAuditFileConfiguration(auditFileConfig);
            payloadAuditPersister = extension;
         }
      }
   }

   private PhClientBuilder setEnableBuffering(boolean enableBuffering) {
      this.enableBuffering = enableBuffering;
      return this;
   }

   static String getTempFolderForCeipProgram() {
      String baseFolder = tempFolderLoader.getTempFolderSystemProperty();

      // Blank covers null, so an unset property also gives "/vmware/ceip/".
      if (StringUtils.isBlank(baseFolder)) {
         // no temp folder configured: fall back to the filesystem root
         baseFolder = File.separator;
      } else if (!baseFolder.endsWith(File.separator)) {
         // Example: "/tmp" becomes "/tmp/", while "/tmp/" is left as is.
         baseFolder += File.separator;
      }
      
      return baseFolder + "vmware" + File.separator + "ceip" + File.separator;
   }

   static class InputStreamLoader {
      /**
       * getResourceAsStream returns null when the resource is not found, so callers must handle
       * null.
       */
      public InputStream load(String filePath) {
         ClassLoader classLoader = PhClientBuilder.class.getClassLoader();
         return classLoader.getResourceAsStream(filePath);
      }
   }

   /**
    * Reads java.io.tmpdir. It is a separate class so the lookup can be replaced, but only before
    * this class is initialised.
    */
   static class TempFolderSystemPropertyLoader {
      public String getTempFolderSystemProperty() {
         return System.getProperty(PhClientBuilder.JAVA_IO_TMPDIR);
      }
   }

   /**
    * Keeps PhClientImpl construction in one replaceable place. The shorter overload delegates with
    * no manifest executor.
    */
   static class PhClientImplInstantiator {
      public PhClientImpl createPhClient(PayloadAuditPersister payloadAuditPersister,
                                         Collector collector,
                                         long bufferUploadPeriodMillis,
                                         long bufferSizeInBytes,
                                         String bufferFolder,
                                         CeipConfigProvider ceipConfigProvider,
                                         ProxyAwareHttpExecutor proxyAwareExecutor,
                                         PhRestClient phRestClient,
                                         boolean enableBuffering)
      {
         return createPhClient(payloadAuditPersister, collector, bufferUploadPeriodMillis,
                  bufferSizeInBytes, bufferFolder, ceipConfigProvider, proxyAwareExecutor, null, phRestClient, enableBuffering);
      }

      public PhClientImpl createPhClient(PayloadAuditPersister payloadAuditPersister,
                                         Collector collector,
                                         long bufferUploadPeriodMillis,
                                         long bufferSizeInBytes,
                                         String bufferFolder,
                                         CeipConfigProvider ceipConfigProvider,
                                         ProxyAwareHttpExecutor proxyAwareExecutor,
                                         ProxyAwareHttpExecutor manifestProxyAwareExecutor,
                                         PhRestClient phRestClient,
                                         boolean enableBuffering)
      {
         PhClientImpl phClient;
         // With buffering off, the collector and all buffer settings are dropped. The buffer
         // setters then have no effect, as with createForSimpleFileUploads.
         if (enableBuffering) {
            phClient = new PhClientImpl(payloadAuditPersister, collector, bufferUploadPeriodMillis, 
                  bufferSizeInBytes, bufferFolder, ceipConfigProvider, proxyAwareExecutor, manifestProxyAwareExecutor, phRestClient);   
         } else {
            // buffering disabled: no collector or buffer settings are passed
            phClient = new PhClientImpl(payloadAuditPersister, null, ceipConfigProvider, proxyAwareExecutor, manifestProxyAwareExecutor, phRestClient);
         }
         return phClient;
      }
   }

}
