package com.vmware.ph.common.net;

/**
 * Looks up the proxy settings to use for a connection; asked again when a connection fails.
 */
@FunctionalInterface
public interface ProxySettingsProvider {

   /**
    * Always answers {@link ProxySettings#NO_PROXY}.
    */
   ProxySettingsProvider NO_PROXY_SETTINGS = config -> ProxySettings.NO_PROXY;

   /**
    * @return the proxy settings, never null
    */
   ProxySettings getProxySettings(HttpConnectionConfig httpConnectionConfig);
}
