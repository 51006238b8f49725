package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

/**
 * This class implements the {@link RepeatableInvocationStrategy} interface in such a way that each consecutive
 * invocation takes effect immediately, without any additional interruptions.
 */
public class ImmediateRepeatableInvocationStrategy implements RepeatableInvocationStrategy {
    /**
     * Ignores invocationCycle: every attempt, retries included, runs at once.
     */
    @Override
    public <T> T invoke(HttpExecutor.PhCallable<T> task, int invocationCycle) throws PhClientConnectionException {
        return task.call();
    }
}
