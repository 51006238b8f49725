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
    * @param invocationCycle The 0-based index of this attempt among the repeated invocations.
    * @param <T> The type of resulting object returned from the callable.
    * @return The resulting object.
    * @throws PhClientConnectionException if invoking the callable causes it.
    */
   <T> T invoke(HttpExecutor.PhCallable<T> callable, int invocationCycle)
         throws PhClientConnectionException;
}
