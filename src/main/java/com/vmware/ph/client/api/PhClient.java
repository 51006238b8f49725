package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Sends usage data to a PH collection server. Build one with
 * {@code com.vmware.ph.client.api.impl.PhClientBuilder}.
 */
public interface PhClient extends AutoCloseable {

   /**
    * Uploads the content of the URL as is. The returned future completes when the upload is done.
    */
   Future<?> upload(String collectorId, String instanceId, String uploadId, URL fileToUpload)
         throws IOException, PhClientConnectionException;

   Future<?> upload(String collectorId, String instanceId, String uploadId, File fileToUpload)
         throws IOException, PhClientConnectionException;

   /**
    * @return the manifest of the given collector, as the server holds it
    */
   String getManifest(String collectorId, String instanceId) throws PhClientConnectionException;

   /**
    * Sends the payload as gzip-compressed JSON-LD. The returned future completes when it is sent.
    */
   Future<?> sendPayload(Payload payload, PayloadEnvelope envelope, String uploadId)
         throws PhClientConnectionException;

   /**
    * Buffers the CDF objects; they are uploaded when the buffer is full or its period has passed.
    */
   void add(CdfAble... cdf);

   void add(Collection<? extends CdfAble> cdf);

   @Override
   void close();
}
