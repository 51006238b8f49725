/*
 * Checks that HttpClientSetup.setupHttpClientBuilder stores proxy credentials in the given
 * BasicCredentialsProvider when the ProxySettings carry a user name, and only for that proxy's
 * host and port.
 */
package com.vmware.ph.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.junit.jupiter.api.Test;

class HttpClientSetupTest {

   private static final HttpConnectionConfig CONFIG = new HttpConnectionConfig(10, 30, 1000, null, null);
   /**
    * Host and port match the ProxySettings used below, so lookups with this scope find the entry
    * that setup stored.
    */
   private static final AuthScope PROXY_SCOPE = new AuthScope("proxy.example", 3128);

   @Test
   void proxyUserNameGivesCredentialsForThatProxyOnly() {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      HttpClientSetup.setupHttpClientBuilder(HttpClientBuilder.create(), CONFIG,
            new ProxySettings("proxy.example", 3128, "user", "secret"), credentials);

      UsernamePasswordCredentials proxyCredentials =
            (UsernamePasswordCredentials) credentials.getCredentials(PROXY_SCOPE, null);
      assertEquals("user", proxyCredentials.getUserName());
      assertArrayEquals("secret".toCharArray(), proxyCredentials.getUserPassword());
      // Same port but a different host gives null, so the stored credentials are tied to the proxy
      // host.
      assertNull(credentials.getCredentials(new AuthScope("other.example", 3128), null));

      // A fresh provider keeps the first case's entry from masking this result; the two-argument
      // ProxySettings has no user, and the test expects nothing stored.
      BasicCredentialsProvider noCredentials = new BasicCredentialsProvider();
      HttpClientSetup.setupHttpClientBuilder(HttpClientBuilder.create(), CONFIG,
            new ProxySettings("proxy.example", 3128), noCredentials);
      assertNull(noCredentials.getCredentials(PROXY_SCOPE, null));
   }
}
