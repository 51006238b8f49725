/*
 * Runs a connection task up to maxRetries times through a pluggable invocation strategy, returning
 * the first result. It stops early when a failure reports itself as not retryable. Each attempt's
 * zero-based index goes to the strategy, so a strategy can wait before later attempts. Retryable
 * failures are logged at debug, and the last failure is logged at warn and rethrown.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpExecutor {
    public interface PhCallable<T> {
        T call() throws PhClientConnectionException;
    }

    private static final Logger log = LoggerFactory.getLogger(HttpExecutor.class);

    private final int maxRetries;

    /**
     * The default strategy runs every attempt immediately.
     */
    private RepeatableInvocationStrategy invocationStrategy = new ImmediateRepeatableInvocationStrategy();

    public HttpExecutor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Sets the strategy that defines how to execute a method consecutively.
     */
    public void setRepeatableInvocationStrategy(RepeatableInvocationStrategy repeatableInvocationStrategy) {
        this.invocationStrategy = repeatableInvocationStrategy;
    }

    public <T> T executeWithRetry(String resourceName,
                                  PhCallable<T> task) throws PhClientConnectionException {
        PhClientConnectionException outcome = null;
        boolean shouldRetry = true;
        // With maxRetries 3, retryable failures at i=0 and i=1 followed by success at i=2 return
        // that result, and three retryable failures rethrow the third; a non-retryable failure at
        // i=0 ends after one attempt.
        for (int i = 0; i < maxRetries && shouldRetry; i++) {
            try {
                return invocationStrategy.invoke(task, i);
            } catch (PhClientConnectionException e) {
                shouldRetry = e.isRetryable();
                if (shouldRetry) {
                    logRetryFailed(resourceName, i+1, maxRetries, e);
                }
                outcome = e;
            }
        }

        String message = String.format("Failed %s of %s attempts to get %s from VMware server." +
                                " The reason for the last failure was (enable 'debug' level logging to see the error of every failed attempt): %s.",
                                maxRetries,
                                maxRetries,
                                resourceName,
                                outcome);
        log.warn(message);
        throw outcome;
    }

    protected void logRetryFailed(String resourceName,
                                  int attempt,
                                  int maxRetries,
                                  Exception e) {
        // The message is formatted only when debug is enabled; trace gets it with the stack trace,
        // debug gets it alone.
        if (log.isDebugEnabled()) {
            String retryMessage = "Failed to get %s from VMware server during attempt %s of %s;" +
                    " Reason: %s.\n" +
                    "For now there are no consequences - I'll try again.";
            String message = String.format(retryMessage, resourceName, attempt, maxRetries, e);
            log.trace(message, e);
            log.debug(message);
        }
    }
}
