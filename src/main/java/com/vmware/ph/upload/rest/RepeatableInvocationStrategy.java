package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

/**
 * Specifies the strategy to repeat an invocation of a callable.
 */
public interface RepeatableInvocationStrategy {

   /**
    * Invokes the given callable with the given strategy.
    *
    * @param callable The non-null callable to invoke.
    * @param timeoutInMillis The amount of milliseconds within which the strategy can still be
    * executed.
    * @param <T> The type of resulting object returned from the callable.
    * @return The resulting object.
    * @throws PhClientConnectionException if invoking the callable causes it.
    */
   <T> T invoke(HttpExecutor.PhCallable<T> callable, int timeoutInMillis)
         throws PhClientConnectionException;
}
