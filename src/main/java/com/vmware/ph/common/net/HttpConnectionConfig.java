/*
 * Carries in final fields the pool limits, connection timeout, trust managers and hostname
 * verifier for HTTP connections to one endpoint; the constructor stores each argument as given
 * without checks, and each getter returns it unchanged.
 */
package com.vmware.ph.common.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * The settings of the HTTP connections to one endpoint. Null trust managers or hostname verifier
 * keep the JVM's defaults.
 */
public class HttpConnectionConfig {

   private final int maxConnectionsPerRoute;
   private final int maxConnectionsTotal;
   private final int connectionTimeout;
   /**
    * The array reference is stored and returned as is, so changes the caller makes to the array
    * afterwards are visible through getTrustManagers.
    */
   private final TrustManager[] trustManagers;
   private final HostnameVerifier hostnameVerifier;

   public HttpConnectionConfig(int maxConnectionsPerRoute,
                               int maxConnectionsTotal,
                               int connectionTimeout,
                               TrustManager[] trustManagers,
                               HostnameVerifier hostnameVerifier) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      this.maxConnectionsTotal = maxConnectionsTotal;
      this.connectionTimeout = connectionTimeout;
      this.trustManagers = trustManagers;
      this.hostnameVerifier = hostnameVerifier;
   }

   public int getMaxConnectionsPerRoute() {
      return maxConnectionsPerRoute;
   }

   public int getMaxConnectionsTotal() {
      return maxConnectionsTotal;
   }

   /**
    * @return the connection timeout in milliseconds
    */
   public int getConnectionTimeout() {
      return connectionTimeout;
   }

   public TrustManager[] getTrustManagers() {
      return trustManagers;
   }

   public HostnameVerifier getHostnameVerifier() {
      return hostnameVerifier;
   }
}
