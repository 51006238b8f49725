/*
 * Contract for fetching a collector manifest and sending a payload to the REST service.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

/**
 * Encapsulates reading and writing to SC's REST API
 */
public interface PhRestClient
   extends AutoCloseable {

    String getManifest(String collectorId,
                       String instanceId) throws PhClientConnectionException;

    void send(String collectorId,
              String instanceId,
              ContentProducer payloadWriter,
              long size,
              boolean compressedJson, String collectionID) throws PhClientConnectionException;

    /**
     * Redeclared without a throws clause, so callers of close need not handle the checked
     * Exception that AutoCloseable.close allows.
     */
    @Override
    void close();
 }
