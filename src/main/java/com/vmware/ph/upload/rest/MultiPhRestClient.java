/*
 * Sends each call to a primary client and, when that throws a connection exception, repeats the
 * same call on a fallback client. A server response below 500 is rethrown instead of going to the
 * fallback. Whatever the fallback returns or throws is what the caller sees.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.SuperColliderException;

import org.apache.hc.core5.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPhRestClient implements PhRestClient {
    private static final Logger log = LoggerFactory.getLogger(MultiPhRestClient.class);

    private final PhRestClient primaryClient;
    private final PhRestClient fallbackClient;

    @Override
    public String getManifest(String collectorId, String instanceId) throws PhClientConnectionException {
        try {
            log.debug("Attempting to 'getManifest' with primary client...");
            return primaryClient.getManifest(collectorId, instanceId);
        } catch (PhClientConnectionException e) {
            log.debug("Retrying to 'getManifest' with fallback client as the attempt with primary client failed: ", e);

            // For example, a 404 SuperColliderException from the primary is rethrown, while a 503
            // or any other connection exception goes to the fallback.
            if (isNonRetryable(e)) {
                throw e;
            }
            return fallbackClient.getManifest(collectorId, instanceId);
        }
    }

    @Override
    public void send(String collectorId,
                     String instanceId,
                     ContentProducer payload,
                     long size,
                     boolean compressedJson,
                     String collectionId)
        throws PhClientConnectionException {

        try {
            log.debug("Attempting to 'send' with primary client...");
            primaryClient.send(collectorId, instanceId, payload, size, compressedJson, collectionId);
        } catch (PhClientConnectionException e) {
            log.debug("Retrying to 'send' with fallback client as the attempt with primary client failed: ", e);

            if (isNonRetryable(e)) {
                throw e;
            }
            // The same ContentProducer is invoked again for the fallback, so it must be able to
            // write the payload a second time.
            fallbackClient.send(collectorId, instanceId, payload, size, compressedJson, collectionId);
        }
    }

    @Override
    public void close() {
        primaryClient.close();
        fallbackClient.close();
    }

    public MultiPhRestClient(PhRestClient primaryClient, PhRestClient fallbackClient) {
        this.primaryClient = primaryClient;
        this.fallbackClient = fallbackClient;
    }

    private static boolean isNonRetryable(PhClientConnectionException e) {
        // Only SuperColliderException carries a response code here; any other connection exception
        // always counts as retryable.
        return (e instanceof SuperColliderException)
                && ((SuperColliderException) e).getResponseCode() < HttpStatus.SC_SERVER_ERROR;
    }
}
