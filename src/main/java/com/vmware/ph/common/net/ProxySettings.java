package com.vmware.ph.common.net;

/**
 * The HTTP proxy to connect through, with the optional credentials for it.
 */
public class ProxySettings {

   /**
    * Connect directly, without a proxy.
    */
   public static final ProxySettings NO_PROXY = new ProxySettings(null, -1);

   private final String host;
   private final int port;
   private final String userName;
   private final String password;

   public ProxySettings(String host, int port) {
      this(host, port, null, null);
   }

   public ProxySettings(String host, int port, String userName, String password) {
      this.host = host;
      this.port = port;
      this.userName = userName;
      this.password = password;
   }

   /**
    * @return the proxy host, or null for no proxy
    */
   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   /**
    * @return the user name to authenticate to the proxy with, or null to send no credentials
    */
   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }
}
