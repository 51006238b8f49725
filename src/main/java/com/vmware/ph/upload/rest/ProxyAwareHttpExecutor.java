package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.upload.exception.ConnectionException;

import java.util.concurrent.Callable;

/**
 * Runs tasks against the PH server with the retry loop of an {@link HttpExecutor}, and can make the
 * client it was built for look up its proxy settings again.
 */
public class ProxyAwareHttpExecutor {

   private final HttpExecutor httpExecutor;
   private final PhRestClient phRestClient;

   public ProxyAwareHttpExecutor(HttpExecutor httpExecutor, PhRestClient phRestClient) {
      this.httpExecutor = httpExecutor;
      this.phRestClient = phRestClient;
   }

   public void setRepeatableInvocationStrategy(RepeatableInvocationStrategy repeatableInvocationStrategy) {
      httpExecutor.setRepeatableInvocationStrategy(repeatableInvocationStrategy);
   }

   /**
    * Runs the task with the retry rules of {@link HttpExecutor#executeWithRetry}. A checked
    * exception of the task other than PhClientConnectionException is thrown as
    * {@link ConnectionException}, without a retry.
    */
   public <T> T executeWithRetry(String resourceName, Callable<T> task)
         throws PhClientConnectionException {
      return httpExecutor.executeWithRetry(resourceName, () -> {
         try {
            return task.call();
         } catch (PhClientConnectionException | RuntimeException e) {
            throw e;
         } catch (Exception e) {
            throw new ConnectionException(e);
         }
      });
   }

   /**
    * Makes the client look up its proxy settings again and rebuild its HTTP client. Only a client
    * that refreshes its proxy settings, as {@link HttpBuilder#build()} makes it for a single
    * endpoint, is refreshed.
    */
   public void tryToRefreshProxySettings() {
      if (phRestClient instanceof ProxyRefreshingDecorator) {
         ((ProxyRefreshingDecorator) phRestClient).tryToRefreshProxySettings();
      }
   }
}
