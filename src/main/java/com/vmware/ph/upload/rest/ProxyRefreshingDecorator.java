package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

/**
 * Wraps a {@link ProxyAwarePhRestClient} and reuses it as actual REST communication
 * implementation but refreshes its proxy settings when a recoverable client exception is
 * thrown. This allows for real time proxy settings changes with no connection restart.
 */
public class ProxyRefreshingDecorator implements PhRestClient {

   private final ProxySettingsProvider proxySettingsProvider;
   private final ProxyAwarePhRestClient client;
   private final HttpConnectionConfig httpConnectionConfig;

   /**
    * Creates a new decorator which upon recoverable client exceptions refreshes the proxy
    * settings of the underlying client using the given provider.
    *
    * @param proxySettingsProvider The provider used to provide new proxy settings in case a
    * recoverable exception is thrown from the underlying client.
    * @param client The client to which the decorator will delegate the REST communication
    * with the backend service
    * @param httpConnectionConfig The connection configuration passed to the provider.
    */
   public ProxyRefreshingDecorator(ProxyAwarePhRestClient client,
                                   ProxySettingsProvider proxySettingsProvider,
                                   HttpConnectionConfig httpConnectionConfig) {
      // No argument is null-checked.
      this.proxySettingsProvider = proxySettingsProvider;
      this.client = client;
      this.httpConnectionConfig = httpConnectionConfig;
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
         throws PhClientConnectionException {

      try {
         return client.getManifest(collectorId, instanceId);
      } catch (PhClientConnectionException exception) {
         // Non-retryable failures are rethrown without touching the proxy settings. In both cases
         // the original exception reaches the caller, and a refresh only affects later calls.
         if (exception.isRetryable()) {
            tryToRefreshProxySettings();
         }
         throw exception;
      }
   }

   @Override
   public void send(String collectorId, String instanceId, ContentProducer payload, long size, boolean compressedJson, String collectionId)
         throws PhClientConnectionException {

      try {
         client.send(collectorId, instanceId, payload, size, compressedJson, collectionId);
      } catch (PhClientConnectionException exception) {
         if (exception.isRetryable()) {
            tryToRefreshProxySettings();
         }
         throw exception;
      }
   }

   /**
    * Synchronized so concurrent failures refresh one at a time. Each retryable failure triggers a
    * new lookup. If the lookup or setProxySettings throws, that exception replaces the original
    * one.
    */
   synchronized void tryToRefreshProxySettings() {
      ProxySettings proxySettings = proxySettingsProvider.getProxySettings(httpConnectionConfig);
      client.setProxySettings(proxySettings);
   }

   @Override
   public void close() {
      // Closes the wrapped client; the provider is not closed.
      client.close();
   }
}
