/*
 * Collects the CDF objects of one collector in an append-only file buffer and sends them to the PH
 * server as one gzip-compressed JSON array. add records each object for audit, appends its JSON
 * with a leading separator, and queues an upload once the buffer is ready; a single-thread
 * executor also polls readiness on a fixed delay. The buffer drops what was handed out only after
 * a send succeeds, so anything appended meanwhile or left after a failure is kept for the next
 * try.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.rest.PhRestClient;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers the CDF objects of one collector in a file and uploads them together, as one JSON-LD
 * array, when the buffer is ready to consume.
 */
public class Aggregator implements Closeable {

   private static final Logger log = LoggerFactory.getLogger(Aggregator.class);

   /**
    * Each buffered object is written with this separator in front; the upload drops the first one.
    */
   private static final String SEPARATOR = ",\n";
   /**
    * Clamps the check period: a 2000 ms upload period is checked every 2000 ms, 10 ms every 100
    * ms, and ten minutes every 60000 ms.
    */
   private static final long MIN_CHECK_PERIOD_MILLIS = 100;
   private static final long MAX_CHECK_PERIOD_MILLIS = 60_000;

   private final String collectorId;
   private final String collectorInstanceId;
   private final PayloadEnvelope envelope;
   private final PayloadAuditPersister payloadAuditPersister;
   private final CeipConfigProvider ceipConfigProvider;
   private final PhRestClient phRestClient;
   /**
    * Run after a retryable connection failure, ahead of the next upload attempt.
    */
   private final Runnable proxySettingsRefresher;
   private final Buffer buffer;
   /**
    * Runs every upload, one at a time, and the periodic check.
    */
   private final ScheduledExecutorService uploadExecutor;

   public Aggregator(String collectorId,
                     String collectorInstanceId,
                     long bufferUploadPeriodMillis,
                     long bufferSizeInBytes,
                     String bufferFolder,
                     PayloadAuditPersister payloadAuditPersister,
                     CeipConfigProvider ceipConfigProvider,
                     PhRestClient phRestClient,
                     Runnable proxySettingsRefresher) {
      this.collectorId = collectorId;
      this.collectorInstanceId = collectorInstanceId;
      this.envelope = new PayloadEnvelope(new Collector(collectorId, collectorInstanceId));
      this.payloadAuditPersister = payloadAuditPersister;
      this.ceipConfigProvider = ceipConfigProvider;
      this.phRestClient = phRestClient;
      this.proxySettingsRefresher = proxySettingsRefresher;
      try {
         // The file is named after the collector id and opened for appending, so a later
         // Aggregator for the same collector and folder picks up what was left.
         this.buffer = new FileBuffer(Paths.get(bufferFolder, collectorId + ".buffer"),
                                      bufferSizeInBytes, bufferUploadPeriodMillis);
      } catch (IOException e) {
         throw new UncheckedIOException("The buffer cannot be created in " + bufferFolder, e);
      }
      // One daemon thread, so uploads never overlap and this thread does not keep the JVM alive.
      this.uploadExecutor = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder()
         .namingPattern("ph-buffer-upload-" + collectorId)
         .daemon(true)
         .build());
      long checkPeriod = Math.max(MIN_CHECK_PERIOD_MILLIS, Math.min(bufferUploadPeriodMillis, MAX_CHECK_PERIOD_MILLIS));
      // A failure is caught, or it would end the periodic check.
      uploadExecutor.scheduleWithFixedDelay(() -> {
         try {
            uploadIfReady();
         } catch (RuntimeException e) {
            log.warn("The check of the buffer failed.", e);
         }
      }, checkPeriod, checkPeriod, TimeUnit.MILLISECONDS);
   }

   /**
    * Persists the object for audit, writes its JSON-LD into the buffer and, when the buffer is
    * ready, starts an upload.
    */
   public void add(CdfAble cdf) {
      try {
         // Auditing comes first; if it fails, the object is neither buffered nor sent. Any object
         // that is not a Resource is cast to FreeFormData.
         payloadAuditPersister.persistPayload(cdf instanceof Resource
               ? new Payload(List.of((Resource) cdf), List.of())
               : new Payload(List.of(), List.of((FreeFormData) cdf)), envelope);
      } catch (IOException e) {
         throw new AuditFileWritingFailedException(e);
      }
      try {
         StringWriter json = new StringWriter();
         try (CdfSequenceSerializer serializer = CdfSequenceSerializerFactory.createSerializer(json)) {
            serializer.write(cdf);
         }
         // Without the enclosing brackets of the one-object array.
         String objects = json.toString();
         // Drops the first and last characters, so "[{...}]" becomes "{...}"; an empty array
         // yields nothing and nothing is written.
         objects = objects.substring(1, objects.length() - 1);
         if (!objects.isEmpty()) {
            // Each entry starts with the separator, so two entries lie in the file as
            // ",\n{A},\n{B}".
            byte[] entry = (SEPARATOR + objects).getBytes(StandardCharsets.UTF_8);
            buffer.writeData(entry, 0, entry.length);
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      if (buffer.isReadyToConsume()) {
         // Only queues the upload. uploadIfReady checks readiness again on the executor, because
         // an earlier queued run or the periodic check may have consumed the buffer by then.
         uploadExecutor.execute(this::uploadIfReady);
      }
   }

   /**
    * Uploads all that is buffered as one gzip-compressed JSON array. After a success it is removed
    * from the buffer; after a failure it stays for the next try.
    */
   private void uploadIfReady() {
      // With CEIP disabled, nothing is sent or removed, so objects keep accumulating in the
      // buffer.
      if (!buffer.isReadyToConsume() || !ceipConfigProvider.isCeipEnabled()) {
         return;
      }
      boolean uploaded = false;
      Buffer.BufferedData data = buffer.getBufferedData();
      try (InputStream in = data.getInputStream()) {
         ByteArrayOutputStream compressed = new ByteArrayOutputStream();
         try (GZIPOutputStream json = new GZIPOutputStream(compressed)) {
            // Skips the two separator bytes before the first entry and wraps the rest in brackets,
            // so ",\n{A},\n{B}" is sent as "[{A},\n{B}]".
            in.skipNBytes(SEPARATOR.length());
            json.write('[');
            in.transferTo(json);
            json.write(']');
         }
         // Read only after the gzip stream above is closed, because closing it writes its trailer.
         byte[] body = compressed.toByteArray();
         phRestClient.send(collectorId, collectorInstanceId, out -> out.write(body), body.length, true, null);
         // Reached only when send returns normally; any exception leaves uploaded false.
         uploaded = true;
         log.debug("Uploaded {} buffered bytes for collector {}", data.getLength(), collectorId);
      } catch (PhClientConnectionException e) {
         log.warn("Upload of the buffered data failed; it stays buffered for the next try.", e);
         // Only retryable failures, which include every PhTransportException, refresh the proxy
         // settings.
         if (e.isRetryable()) {
            proxySettingsRefresher.run();
         }
      } catch (IOException | RuntimeException e) {
         log.warn("Upload of the buffered data failed; it stays buffered for the next try.", e);
      } finally {
         // Releasing with true removes only the handed-out bytes and keeps entries appended during
         // the upload; with false, everything stays for the next try.
         buffer.releaseData(uploaded);
      }
   }

   /**
    * Stops the periodic check and closes the buffer; what was not uploaded stays in its file.
    */
   @Override
   public void close() {
      // Interrupts a running upload and stops the periodic check. The buffer is closed after
      // waiting at most two seconds, even if the thread is still running.
      uploadExecutor.shutdownNow();
      try {
         uploadExecutor.awaitTermination(2, TimeUnit.SECONDS);
         buffer.close();
      } catch (InterruptedException | IOException e) {
         log.warn("The buffer of collector " + collectorId + " was not closed cleanly.", e);
      }
   }
}
