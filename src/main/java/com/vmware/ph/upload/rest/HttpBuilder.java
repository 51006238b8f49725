/*
 * Collects connection, proxy, TLS and retry settings through chained with-methods and turns them
 * into a REST client and a retrying executor. build creates a connection config from the pool
 * sizes, timeout and primary TLS settings, and asks the primary proxy provider for settings
 * against that config. It then creates the client and wraps it in a proxy-refreshing decorator.
 * When a fallback URI is set, build repeats this with the fallback TLS and proxy settings and
 * joins both clients in a MultiPhRestClient. Fields are read only when build or buildExecutor
 * runs, so with-calls must come first.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.util.PhValidate;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

import java.net.URI;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class HttpBuilder
{
   /**
    * Total attempts, not extra retries, that the executor makes per call; withMaxRetries accepts
    * only values above zero.
    */
   protected int maxRetries = 3;
   /**
    * Pool sizes and timeout feed both the primary and the fallback connection configs.
    */
   protected int maxConnectionsTotal = 30;
   protected int maxConnectionsPerRoute = 10;
   protected int connectionTimeout = 60_000;

   protected final HttpConnectionConfigFactory httpConnectionConfigFactory;
   protected final PhRestClientFactory phRestClientFactory;

   /**
    * Both endpoints default to NO_PROXY_SETTINGS; the fallback never inherits the primary
    * provider.
    */
   protected ProxySettingsProvider proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;
   protected ProxySettingsProvider proxySettingsProviderForFallback = ProxySettingsProvider.NO_PROXY_SETTINGS;

   /**
    * Null trust managers or verifier are passed unchanged into HttpConnectionConfig, where per the
    * javadoc null means the defaults.
    */
   protected TrustManager[] trustManagers = null;
   protected TrustManager[] trustManagersForFallback = null;
   protected HostnameVerifier hostnameVerifier = null;
   protected HostnameVerifier hostnameVerifierForFallback = null;

   protected URI uri;
   /**
    * While null, build returns the primary client alone.
    */
   protected URI fallbackUri;

   /**
    * Uses the default factories, which create PhRestClientImpl, ProxyRefreshingDecorator and
    * MultiPhRestClient; the protected constructor lets a subclass supply other factories.
    */
   public HttpBuilder(URI uri) {
      this(uri, new HttpConnectionConfigFactory(), new PhRestClientFactory());
   }

   protected HttpBuilder(URI uri,
                      HttpConnectionConfigFactory httpConnectionConfigFactory,
                      PhRestClientFactory phRestClientFactory) {
      this.uri = uri;
      this.httpConnectionConfigFactory = httpConnectionConfigFactory;
      this.phRestClientFactory = phRestClientFactory;
   }

   public HttpBuilder withFallback(URI fallbackUri) {
      PhValidate.notNull(fallbackUri, "fallbackUri");
      this.fallbackUri = fallbackUri;
      return this;
   }

   @Deprecated
   public HttpBuilder withProxyProvider(ProxySettingsProvider proxySettingsProvider) {
      PhValidate.notNull(proxySettingsProvider, "proxySettingsProvider");
      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   @Deprecated
   public HttpBuilder withProxyProviderForFallback(ProxySettingsProvider proxySettingsProviderForFallback) {
      PhValidate.notNull(proxySettingsProviderForFallback, "proxySettingsProviderForFallback");
      this.proxySettingsProviderForFallback = proxySettingsProviderForFallback;
      return this;
   }

   public HttpBuilder withProxySettings(ProxySettings proxySettings) {
      PhValidate.notNull(proxySettings, "proxySettings");
      // Wraps the fixed settings in a provider that ignores the connection config, so every lookup
      // returns these same settings.
      return withProxyProvider(config -> proxySettings);
   }

   public HttpBuilder withProxySettingsForFallback(ProxySettings proxySettingsForFallback) {
      PhValidate.notNull(proxySettingsForFallback, "proxySettingsForFallback");
      return withProxyProviderForFallback(config -> proxySettingsForFallback);
   }

   public HttpBuilder withMaxRetries(int maxRetries) {
      PhValidate.isTrue(maxRetries > 0, "The maxRetries argument must be a non-zero, positive interger.");
      this.maxRetries = maxRetries;
      return this;
   }

   public HttpBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   public HttpBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   public HttpBuilder withConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   /**
    * Provides trust managers to be used for a secure connection instead of using defaults.
    *
    * @param trustManagers
    *        trust managers to be used for a secure connection
    * @return builder for chaining
    */
   public HttpBuilder withTrustManagers(TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
      return this;
   }

   /**
    * Provides trust managers to be used for a secure connection instead of using defaults for the fallback endpoint.
    *
    * @param trustManagersForFallback
    *        trust managers to be used for a secure connection
    * @return builder for chaining
    */
   public HttpBuilder withTrustManagersForFallback(TrustManager[] trustManagersForFallback) {
      this.trustManagersForFallback = trustManagersForFallback;
      return this;
   }

   /**
    * Provide a callback to override the default {@link HostnameVerifier}, and manually assert whether a hostname is
    * allowed to match an SSL certificate.
    *
    * @param hostnameVerifier
    *        the verifier to use or {@code null} to use the default one
    *
    * @return builder for chaining
    */
   public HttpBuilder withHostnameVerifier(HostnameVerifier hostnameVerifier) {
      this.hostnameVerifier = hostnameVerifier;
      return this;
   }

   /**
    * Provide a callback to override the default {@link HostnameVerifier}, and manually assert whether a hostname is
    * allowed to match an SSL certificate.
    *
    * @param hostnameVerifierForFallback
    *        the verifier to use or {@code null} to use the default one
    *
    * @return builder for chaining
    */
   public HttpBuilder withHostnameVerifierForFallback(HostnameVerifier hostnameVerifierForFallback) {
      this.hostnameVerifierForFallback = hostnameVerifierForFallback;
      return this;
   }

   public PhRestClient build() {
      // The config is built first because the proxy provider receives it when asked for settings.
      HttpConnectionConfig primaryConnConfig = buildConnConfig(trustManagers, hostnameVerifier);
      ProxySettings proxySettings = proxySettingsProvider.getProxySettings(primaryConnConfig);

      ProxyAwarePhRestClient primaryPhRestClient = phRestClientFactory.create(uri, proxySettings, primaryConnConfig);
      // Besides the client, the decorator receives the same provider and config used for the
      // initial lookup.
      PhRestClient primaryClient = phRestClientFactory.createDecorator(primaryPhRestClient,
                                                                       proxySettingsProvider,
                                                                       primaryConnConfig);

      if (fallbackUri != null) {
         // Only the TLS arguments differ from the primary config; pool sizes and timeout come from
         // the same fields.
         HttpConnectionConfig fallbackConnConfig = buildConnConfig(trustManagersForFallback, hostnameVerifierForFallback);
         ProxySettings proxySettingsForFallback = proxySettingsProviderForFallback.getProxySettings(fallbackConnConfig);

         ProxyAwarePhRestClient fallbackPhRestClient = phRestClientFactory.create(fallbackUri,
                                                                                  proxySettingsForFallback,
                                                                                  fallbackConnConfig);
         PhRestClient fallbackClient = phRestClientFactory.createDecorator(fallbackPhRestClient,
                                                                           proxySettingsProviderForFallback,
                                                                           fallbackConnConfig);
         // The primary client is passed first, and MultiPhRestClient tries it before the fallback.
         return phRestClientFactory.createMultiClient(primaryClient, fallbackClient);
      }
      return primaryClient;
   }

   /**
    * Independent of build: each call makes a new executor with the current maxRetries and the
    * executor's default immediate invocation strategy.
    */
   public HttpExecutor buildExecutor() {
      return new HttpExecutor(maxRetries);
   }

   /**
    * Like {@link #buildExecutor()}, with a proxy refresh that acts on the given client, the one that
    * build returned.
    */
   public ProxyAwareHttpExecutor buildExecutor(PhRestClient phRestClient) {
      // Pass the client that build returned; the retry count comes from a fresh buildExecutor()
      // call.
      return new ProxyAwareHttpExecutor(buildExecutor(), phRestClient);
   }

   protected HttpConnectionConfig buildConnConfig(TrustManager[] trustManagers, HostnameVerifier hostnameVerifier) {
      return httpConnectionConfigFactory.create(maxConnectionsPerRoute,
                                                maxConnectionsTotal,
                                                connectionTimeout,
                                                trustManagers,
                                                hostnameVerifier);
   }

   /**
    * Seam for replacing config creation; note that the per-route limit comes before the total
    * limit in the argument order.
    */
   protected static class HttpConnectionConfigFactory {
      public HttpConnectionConfig create(int maxConnectionsPerRoute,
                                         int maxConnectionsTotal,
                                         int connectionTimeout,
                                         TrustManager[] trustManagers,
                                         HostnameVerifier hostnameVerifier) {
         return new HttpConnectionConfig(maxConnectionsPerRoute,
                                         maxConnectionsTotal,
                                         connectionTimeout,
                                         trustManagers,
                                         hostnameVerifier);
      }
   }

   /**
    * Supplies the three client types build assembles, so overriding it changes what build returns
    * without changing the assembly order.
    */
   protected static class PhRestClientFactory {
      public ProxyAwarePhRestClient create(URI uri, ProxySettings proxySettings, HttpConnectionConfig connectionConfig) {
         return new PhRestClientImpl(uri, proxySettings, connectionConfig);
      }

      public PhRestClient createMultiClient(PhRestClient primaryClient, PhRestClient fallbackClient) {
         return new MultiPhRestClient(primaryClient, fallbackClient);
      }

      public PhRestClient createDecorator(ProxyAwarePhRestClient phRestClient,
                                          ProxySettingsProvider proxySettingsProvider,
                                          HttpConnectionConfig connectionConfig) {
         return new ProxyRefreshingDecorator(phRestClient, proxySettingsProvider, connectionConfig);
      }
   }
}
