package com.vmware.ph.upload.rest;

import com.vmware.ph.common.net.ProxySettings;

/**
 * An extension of the {@link PhRestClient} that has the added functionality to refresh its proxy settings
 * used to communicate with the backend server over HTTP.
 */
public interface ProxyAwarePhRestClient extends PhRestClient {

   /**
    * Sets the proxy settings used for the underlying HTTP client.
    *
    * @param proxySettings The new proxy settings.
    */
   void setProxySettings(ProxySettings proxySettings);
}
