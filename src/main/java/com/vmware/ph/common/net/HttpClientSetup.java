package com.vmware.ph.common.net;

import com.vmware.ph.exceptions.Bug;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;

/**
 * Configures an Apache HTTP client builder from the connection config and the proxy settings.
 */
public class HttpClientSetup {

   /**
    * Sets the connection pool, timeout, TLS and proxy of the builder. It may be called again on the
    * same builder, each call replacing what the previous one set. The proxy credentials, if any,
    * are put into the given credentials provider, which the client uses.
    */
   public static void setupHttpClientBuilder(HttpClientBuilder builder,
                                             HttpConnectionConfig config,
                                             ProxySettings proxySettings,
                                             BasicCredentialsProvider credentialsProvider) {
      PoolingHttpClientConnectionManagerBuilder connectionManager =
            PoolingHttpClientConnectionManagerBuilder.create()
               .setMaxConnTotal(config.getMaxConnectionsTotal())
               .setMaxConnPerRoute(config.getMaxConnectionsPerRoute())
               .setDefaultConnectionConfig(ConnectionConfig.custom()
                  .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectionTimeout()))
                  .build());
      if (config.getTrustManagers() != null || config.getHostnameVerifier() != null) {
         try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers keep the JVM's default trust.
            sslContext.init(null, config.getTrustManagers(), null);
            connectionManager.setTlsSocketStrategy(config.getHostnameVerifier() == null
                  ? new DefaultClientTlsStrategy(sslContext)
                  : new DefaultClientTlsStrategy(sslContext, HostnameVerificationPolicy.CLIENT,
                                                 config.getHostnameVerifier()));
         } catch (GeneralSecurityException e) {
            throw new Bug("The TLS context cannot be created: " + e.getMessage(), e);
         }
      }
      builder.setConnectionManager(connectionManager.build());

      HttpHost proxy = null;
      if (proxySettings != null && proxySettings.getHost() != null) {
         proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
         if (proxySettings.getUserName() != null) {
            String password = proxySettings.getPassword() == null ? "" : proxySettings.getPassword();
            credentialsProvider.setCredentials(new AuthScope(proxy),
                  new UsernamePasswordCredentials(proxySettings.getUserName(), password.toCharArray()));
         }
      }
      builder.setProxy(proxy);
      builder.setDefaultCredentialsProvider(credentialsProvider);
   }
}
