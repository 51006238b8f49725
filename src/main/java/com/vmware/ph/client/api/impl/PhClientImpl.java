package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.Nullable;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.aggregation.Aggregator;
import com.vmware.ph.client.api.impl.aggregation.AggregatorFactory;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;
import com.vmware.ph.upload.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of {@link PhClient} API. It uses the provided {@link PhRestClient} to upload
 * files and payloads. It also provides methods to add and upload payloads.
 *
 */
@ThreadSafe
class PhClientImpl implements PhClient {

   private static final String SIMPLE_CLASS_NAME = PhClientImpl.class.getSimpleName();
   private static Logger log = LoggerFactory.getLogger(PhClientImpl.class);

   /**
    * Capacity of the upload pipe. The serializing thread blocks once this many bytes are written
    * but not yet read.
    */
   private static final int UPLOAD_PIPE_BUFFER_SIZE = 8192;

   private final ExecutorService payloadSerializationTaskExecutor;
   private final ExecutorService aggregationTasksExecutor;
   private final ExecutorService sendExecutor;

   private final PayloadSerializer serializer;
   private final PayloadAuditPersister payloadAuditPersister;
   private final CeipConfigProvider ceipConfigProvider;
   private final Aggregator aggregator;
   private final ProxyAwareHttpExecutor httpExecutor;
   private final PhRestClient phRestClient;
   private final ProxyAwareHttpExecutor manifestHttpExecutor;

   /**
    * @param payloadAuditPersister Persists the uploads made by this instance in an audit file on
    * disk
    * @param collector the PH collector to use for this client
    * @param bufferUploadPeriodMillis - defines the period of uploading the buffered data.
    * @param bufferSizeInBytes defines the maximum size of an upload of the buffered data.
    * @param bufferFolder the local folder for persisting the buffer.
    * @param ceipConfigProvider determines if the CEIP is enabled
    * @param proxyAwareHttpExecutor is a component responsible for creating an inner Apache HTTP
    * Client and configuring it to work with an HTTP Proxy server, as well as refreshing the Proxy
    * configuration.
    * @param parameterizedRestClient rest client to be used to perform the send and the getManifest
    * operations.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       Collector collector,
                       long bufferUploadPeriodMillis,
                       long bufferSizeInBytes,
                       String bufferFolder,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                       PhRestClient parameterizedRestClient) {
      // A null manifest executor makes getManifest fall back to proxyAwareHttpExecutor.
      this(payloadAuditPersister,
           new PayloadSerializer(),
           collector,
           bufferUploadPeriodMillis,
           bufferSizeInBytes,
           bufferFolder,
           AggregatorFactory.getInstance(),
           ceipConfigProvider,
           proxyAwareHttpExecutor,
           null,
           parameterizedRestClient);
   }

   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       Collector collector,
                       long bufferUploadPeriodMillis,
                       long bufferSizeInBytes,
                       String bufferFolder,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                       ProxyAwareHttpExecutor proxyAwareManifestHttpExecutor,
                       PhRestClient parameterizedRestClient) {
      this(payloadAuditPersister,
            new PayloadSerializer(),
            collector,
            bufferUploadPeriodMillis,
            bufferSizeInBytes,
            bufferFolder,
            AggregatorFactory.getInstance(),
            ceipConfigProvider,
            proxyAwareHttpExecutor,
            proxyAwareManifestHttpExecutor,
            parameterizedRestClient);
   }

   /**
    * Creates a PH client that provides no buffering of the data, but just direct uploads.
    * @param payloadAuditPersister Persists the uploads made by this instance in an audit file on
    * disk
    * @param uploadService not used by this implementation
    * @param ceipConfigProvider determines if the CEIP is enabled. If it returns false, no data
    * will be uploaded.
    * @param proxyAwareHttpExecutor is a component responsible for creating an inner Apache HTTP
    * Client and configuring it to work with an HTTP Proxy server, as well as refreshing the Proxy
    * configuration.
    * @param parameterizedRestClient rest client to be used to perform the send and the getManifest
    * operations.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       UploadService uploadService,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                       PhRestClient parameterizedRestClient) {
      this(payloadAuditPersister,
            uploadService,
            ceipConfigProvider,
            proxyAwareHttpExecutor,
            null,
            parameterizedRestClient);
   }

   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       UploadService uploadService,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                       ProxyAwareHttpExecutor proxyAwareManifestHttpExecutor,
                       PhRestClient parameterizedRestClient) {

      // Passing no AggregatorFactory leaves aggregator null, so add() is unsupported. The zero
      // sizes and null folder are never read.
      this(payloadAuditPersister,
          new PayloadSerializer(),
          null,
          0,
          0,
          null,
          null,
          ceipConfigProvider,
          proxyAwareHttpExecutor,
          proxyAwareManifestHttpExecutor,
          parameterizedRestClient);
   }

   /**
    * @param payloadAuditPersister Persists the uploads made by this instance in an audit file on
    * disk
    * @param serializer implementation of a {@link PayloadSerializer}.
    * @param collector - the PH collector to use for this client
    * @param bufferUploadPeriodMillis - defines the period of uploading the buffered data.
    * @param bufferSizeInBytes - defines the maximum size of an upload of the buffered data.
    * @param bufferFolder - the local folder for persisting the buffer.
    * @param aggregatorFactory factory to be used for creation of the {@link Aggregator} instance.
    * Can be <code>null</code> in which case the add functionality is not supported by the current
    * instance.
    * @param ceipConfigProvider determines if the CEIP is enabled. If it returns false, no data
    * will be uploaded or buffered.
    * @param proxyAwareHttpExecutor is a component responsible for creating an inner Apache HTTP
    * Client and configuring it to work with an HTTP Proxy server, as well as refreshing the Proxy
    * configuration.
    * @param parameterizedRestClient rest client to be used to perform the send and the getManifest
    * operations.
    */
   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                PayloadSerializer serializer,
                Collector collector,
                long bufferUploadPeriodMillis,
                long bufferSizeInBytes,
                String bufferFolder,
                AggregatorFactory aggregatorFactory,
                CeipConfigProvider ceipConfigProvider,
                ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                PhRestClient parameterizedRestClient) {
      this(payloadAuditPersister,
           serializer,
           collector,
           bufferUploadPeriodMillis,
           bufferSizeInBytes,
           bufferFolder,
           aggregatorFactory,
           ceipConfigProvider,
           proxyAwareHttpExecutor,
           null,
           parameterizedRestClient);
   }

   /**
    * @param payloadAuditPersister Persists the uploads made by this instance in an audit file on
    * disk
    * @param serializer implementation of a {@link PayloadSerializer}.
    * @param collector - the PH collector to use for this client
    * @param bufferUploadPeriodMillis - defines the period of uploading the buffered data.
    * @param bufferSizeInBytes - defines the maximum size of an upload of the buffered data.
    * @param bufferFolder - the local folder for persisting the buffer.
    * @param aggregatorFactory factory to be used for creation of the {@link Aggregator} instance.
    * Can be <code>null</code> in which case the add functionality is not supported by the current
    * instance.
    * @param ceipConfigProvider determines if the CEIP is enabled. If it returns false, no data
    * will be uploaded or buffered.
    * @param proxyAwareHttpExecutor is a component responsible for creating an inner Apache HTTP
    * Client and configuring it to work with an HTTP Proxy server, as well as refreshing the Proxy
    * configuration.
    * @param proxyAwareManifestHttpExecutor executor used for the getManifest operation. Can be
    * <code>null</code> in which case proxyAwareHttpExecutor is used.
    * @param parameterizedRestClient rest client to be used to perform the send and the getManifest
    * operations.
    */
   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                PayloadSerializer serializer,
                Collector collector,
                long bufferUploadPeriodMillis,
                long bufferSizeInBytes,
                String bufferFolder,
                AggregatorFactory aggregatorFactory,
                CeipConfigProvider ceipConfigProvider,
                ProxyAwareHttpExecutor proxyAwareHttpExecutor,
                ProxyAwareHttpExecutor proxyAwareManifestHttpExecutor,
                PhRestClient parameterizedRestClient) {

      this.payloadAuditPersister = payloadAuditPersister;
      this.serializer = serializer;
      this.ceipConfigProvider = ceipConfigProvider;

      // collector is dereferenced only when a factory is given, so it may be null only when
      // aggregatorFactory is null.
      if (aggregatorFactory != null) {
         this.aggregator = aggregatorFactory.getAggregator(
            collector.getCollectorId(),
            collector.getCollectorInstanceId(),
            bufferUploadPeriodMillis,
            bufferSizeInBytes,
            bufferFolder,
            payloadAuditPersister,
            ceipConfigProvider,
            parameterizedRestClient,
            proxyAwareHttpExecutor::tryToRefreshProxySettings);
      } else {
         this.aggregator = null;
      }

      this.aggregationTasksExecutor = initAggregatorExecutorService();
      this.payloadSerializationTaskExecutor = singleThreadServiceWithNamedThread(
         "ph-payload-serialization-task");
      this.sendExecutor = singleThreadServiceWithNamedThread("ph-url-upload-task");
      this.httpExecutor = proxyAwareHttpExecutor;
      this.manifestHttpExecutor = proxyAwareManifestHttpExecutor;
      this.phRestClient = parameterizedRestClient;
   }

   /**
    * Daemon threads do not keep the JVM alive. The name is used as given, which is enough for a
    * single thread.
    */
   private ExecutorService singleThreadServiceWithNamedThread(String threadName) {
      final ThreadFactory factory = new BasicThreadFactory.Builder()
         .namingPattern(threadName)
         .daemon(true)
         .build();
      return Executors.newSingleThreadExecutor(factory);
   }

   private ExecutorService initAggregatorExecutorService() {
      // Up to ten aggregation tasks can run in parallel.
      int threadPoolSize = 10;
      final ThreadFactory factory = new BasicThreadFactory.Builder()
         .namingPattern("aggregation-workerthread-%d")
         .daemon(true)
         .build();
      return Executors.newFixedThreadPool(threadPoolSize, factory);
   }

   @Override
   public Future<?> upload(String collectorId, String instanceId, String uploadId, URL fileToUpload)
          throws IOException, PhClientConnectionException {
      // Validate.notNull and Validate.notEmpty throw NullPointerException for null and
      // IllegalArgumentException for empty. Rewrapping here means callers get
      // IllegalArgumentException in both cases.
      try {
         Validate.notEmpty(collectorId);
         Validate.notEmpty(uploadId);
         Validate.notNull(fileToUpload);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      log.debug("Entering {}.upload() with arguments: collectorId={}, instanceId={}, uploadId={}, "
              +  "fileToUpload={}",
        SIMPLE_CLASS_NAME, collectorId, instanceId, uploadId, fileToUpload);

      Callable<Void> asyncAction = () -> {
         // This inner action is what executeWithRetry repeats. Each attempt reopens the URL
         // connection so that a fresh stream is sent. getContentLengthLong returns -1 when the
         // length is not known.
         Callable<Void> action = () -> {
            final URLConnection conn = fileToUpload.openConnection();
            final long size = conn.getContentLengthLong();
            final InputStream stream = conn.getInputStream();
            phRestClient.send(collectorId, instanceId, stream::transferTo, size, false, null);
            return null;
         };
         try {
            httpExecutor.executeWithRetry("send", action);
         } catch (ConnectionException e) {
            throw new PhClientConnectionException(e);
         }
         return null;
      };

      try {
         // With CEIP off, no task is submitted and the caller gets a future that is already
         // completed.
         if (!ceipConfigProvider.isCeipEnabled()) {
            return getCeipDisabledFuture();
         }
         return sendExecutor.submit(asyncAction);
      } catch (ConnectionException e) {
         throw new PhClientConnectionException(e);
      } finally {
         log.debug("Exiting {}.upload() with arguments: collectorId={}, instanceId={}, uploadId={}, "
               + "fileToUpload={}", SIMPLE_CLASS_NAME, collectorId, instanceId, uploadId,
               fileToUpload);
      }
   }

   @Override
   public Future<?> upload(
         String collectorId,
         @Nullable String instanceId,
         String uploadId,
         File fileToUpload)
         throws IOException, PhClientConnectionException {

      try {
         Validate.notNull(fileToUpload);
      } catch(NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      // Converts the file to a file: URL and delegates to the URL overload, which validates the
      // remaining arguments.
      final URL url = fileToUpload.toURI().toURL();
      return upload(collectorId, instanceId, uploadId, url);
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
        throws PhClientConnectionException {

      try {
         Validate.notEmpty(collectorId);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      log.debug("Entering {}.getManifest() with arguments: collectorId={}, instanceId={}",
            SIMPLE_CLASS_NAME, collectorId, instanceId);

      try {
         ProxyAwareHttpExecutor executor;
         // The manifest executor is optional. Without it, manifest requests go through the same
         // executor as uploads.
         if(manifestHttpExecutor != null) {
            executor = manifestHttpExecutor;
         } else {
            executor = httpExecutor;
         }

         return executor.executeWithRetry("manifest", () -> {
            return phRestClient.getManifest(collectorId, instanceId);
         });
       } finally {
         log.debug("Exiting {}.getManifest() with arguments: collectorId={}, instanceId={}",
               SIMPLE_CLASS_NAME, collectorId, instanceId);
      }
   }

   @Override
   public Future<?> sendPayload(Payload payload, PayloadEnvelope envelope,
           @Governed.Format @Id.Scope.Universe String uploadId) throws PhClientConnectionException {
      try {
         Validate.notNull(payload);
         // A payload with neither Resources nor FreeFormData is rejected rather than uploaded
         // empty.
         if (payload.getResources().size() == 0 && payload.getFreeforms().size() == 0) {
            throw new IllegalArgumentException("The payload to be uploaded must have at least one "
                                             + "Resource or FreeFormData");
         }
         Validate.notNull(envelope);
         Validate.notNull(envelope.getCollector());
         Validate.notNull(envelope.getCollector().getCollectorId());
         Validate.notEmpty(uploadId);
      } catch (NullPointerException npe) {
         // Also catches a NullPointerException from a null resources or freeforms collection, so
         // all argument errors reach the caller as IllegalArgumentException.
         throw new IllegalArgumentException(npe);
      }

      final Future<?> result;
      // CEIP is checked when the call is made. A send already queued still runs if CEIP is turned
      // off afterwards.
      if (ceipConfigProvider.isCeipEnabled()) {
         // Audit persisting and size calculation run on the caller's thread before anything is
         // queued. If the audit write fails, AuditFileWritingFailedException reaches the caller
         // and nothing is submitted for upload.
         persistPayloadInAuditFile(payload, envelope, uploadId);
         long sizeInBytes = calculateUploadSizeInBytes(payload, envelope, uploadId);
         Callable<Void> asyncAction = () -> {
            uploadPayload(payload, envelope, uploadId, sizeInBytes);
            return null;
         };
         // sendExecutor has a single thread, so payload sends and URL uploads run one at a time in
         // submission order. A connection failure surfaces from Future.get as an
         // ExecutionException.
         result = sendExecutor.submit(asyncAction);
      } else {
         result = getCeipDisabledFuture();
      }
      return result;
   }

   /**
    * If CEIP is not enabled, then this future is returned by the upload and sendPayload methods.
    */
   private Future<?> getCeipDisabledFuture() {
      final String msg =
            "sendPayload will not upload any data - " + getCeipDisabledMessage();
      log.debug(msg);
      // This future is always done and never cancelled. Both get variants throw at once, without
      // waiting, with an ExecutionException whose cause is a PhClientException carrying msg.
      return new Future<Void>() {
         @Override
         public boolean isDone() {
            return true;
         }

         @Override
         public boolean isCancelled() {
            return false;
         }

         @Override
         public Void get(long timeout, TimeUnit unit) throws InterruptedException,
               ExecutionException, TimeoutException {
            return get();
         }

         @Override
         public Void get() throws InterruptedException, ExecutionException {
            throw new ExecutionException(
                  new PhClientException(msg));
         }

         @Override
         public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
         }
      };
   }

   private String getCeipDisabledMessage() {
         return "Customer Experience Improvement Program (CEIP) is not enabled. "
               + "As a result the data will not be uploaded. "
               + "The isCeipEnabled call was executed against "
               + CeipConfigProvider.class.getSimpleName()
               + "=" + ceipConfigProvider
               + " You can enable data upload by agreeing to CEIP consent (or by configuring "
               + "another "
               + CeipConfigProvider.class.getSimpleName() + ".";
   }

   /**
    * {@inheritDoc}
    * <p>
    * The CDF-ables are handed to the aggregator asynchronously on a worker thread. Nothing is
    * added if CEIP is not enabled.
    * </p>
    *
    */
   @Override
   public void add(CdfAble ... cdf) {
      // The list is a view over the varargs array.
      add(Arrays.asList(cdf));

   }

   @Override
   public void add(Collection<? extends CdfAble> cdf) {
      // aggregator is null when no AggregatorFactory was supplied, for example through the
      // UploadService constructors.
      if (aggregator == null) {
         throw new UnsupportedOperationException("This instance of PhClientImpl has been created "
            + "with disabled buffering of uploads. Thus the add() method is not supported.");
      }

      // The CEIP check comes before the null checks below, so with CEIP off a null collection or
      // null element returns quietly instead of throwing.
      if (!ceipConfigProvider.isCeipEnabled()) {
         final String msg =
               "Data will not be added in the buffer - " + getCeipDisabledMessage();
         System.out.println(msg);
         log.debug(msg);
         return;
      }

      log.trace("Submitting a task for buffering of a CDF-ables {}", cdf);

      // Nulls are rejected on the caller's thread. Once the task is submitted, failures are only
      // logged.
      Objects.requireNonNull(cdf);
      for(CdfAble c : cdf) {
         if (null == c) {
            throw new NullPointerException("Null values for " + CdfAble.class.getSimpleName()
                  + " is not accepted.");
         }
      }
      // The collection is used as passed and read later on a pool of ten workers. Later changes to
      // it before the task runs are seen, and separate add calls may reach the aggregator in any
      // order.
      aggregationTasksExecutor.submit(() -> {
         try {
            cdf.stream().forEach(aggregator::add);
         } catch (RuntimeException e) {
            final String msg = "Buffering operation failed. If this error persists, this means "
               + "that "
               + "the buffering feature is not working and no data will be buffered and uploaded. "
               + "For more information see the message of the underlying exception. "
               + "Please contact the PhoneHome team. ";
            log.error(msg, e);
         }
      });
   }

   private void persistPayloadInAuditFile(Payload payload,
                                          PayloadEnvelope envelope,
                                          String uploadId) {
      if (null != payloadAuditPersister) {
         try {
            payloadAuditPersister.persistPayload(payload, envelope);
         } catch (IOException e) {
            log.error("IO Exception during persistance of a payload for uploadId = " + uploadId, e);
            throw new AuditFileWritingFailedException(e);
         }
      }
   }

   /**
    * Upload a Payload to the specified service
    * @param payload to be uploaded
    * @param envelope to be uploaded
    * @param uploadId of this send
    * @throws PhClientConnectionException if the connection to the service fails
    */
   private void uploadPayload(Payload payload, PayloadEnvelope envelope, String uploadId,
      long sizeInBytes) throws PhClientConnectionException {

      Callable<Void> action = () -> {

         // Each retry attempt builds a new pipe and starts a new serialization, because a pipe
         // that has been read cannot be replayed.
         final PipedOutputStream os = new PipedOutputStream();
         final PipedInputStream is = new PipedInputStream(UPLOAD_PIPE_BUFFER_SIZE);
         try {
            is.connect(os);
         } catch (IOException e) {
            // Both streams are newly created and unconnected at this point, so connect has no
            // prior connection to conflict with.
            throw new Bug("Impossible since piped streams are used correctly");
         }
         // The writer runs on its own thread because the pipe holds only UPLOAD_PIPE_BUFFER_SIZE
         // bytes. If this thread had to both write and then read, it would block as soon as 8192
         // unread bytes piled up.
         payloadSerializationTaskExecutor.submit(() -> {
            serializePayload(payload, envelope, os);
         });

         final String collectorId = envelope.getCollector().getCollectorId();
         final String instanceId = envelope.getCollector().getCollectorInstanceId();
         // This call reads the pipe on the send thread while the serialization thread fills it.
         // sizeInBytes was computed on the caller's thread before this task was submitted.
         phRestClient.send(collectorId, instanceId, is::transferTo, sizeInBytes, true, null);

         return null;
      };

      try {
         httpExecutor.executeWithRetry("send-payload", action);
      } catch (ConnectionException e) {
         throw new PhClientConnectionException(e);
      }
   }

   /*
    * The serialization and compression logic needs to be invoked twice for each upload:
    * 1. One time to find out the total size of the upload, so that it can be set as a
    *     content-length HTTP header,
    * 2. One time to provide on the fly for efficient upload (no temporary file writing)
    */
   /**
    * Calculates the upload size by serializing the payload. Note: this function serializes the
    * {@code Payload} in order to compute its size. The resulting bytes are <b>not</b> saved and
    * only the upload size is returned so that it can be used when actually uploading the payload.
    */
   long calculateUploadSizeInBytes(Payload payload, PayloadEnvelope envelope, String uploadId) {
      // The payload is serialized twice per send: once here into a counting sink that discards the
      // bytes, and again into the upload pipe. The count becomes the declared upload size, so both
      // passes must produce exactly the same bytes for the same payload, envelope and serializer.
      final CountingOutputStream stream = new CountingOutputStream(new NullOutputStream());
      serializePayload(payload, envelope, stream);
      // The count is read after serializePayload has closed the gzip stream, so it includes the
      // gzip trailer that is written on close.
      final long result = stream.getByteCount();
      log.trace("Upload size for uploadId = {} is {}", uploadId, result);
      return result;
   }

   /**
    * Serializes the {@code Payload} to a compressed stream.
    * @param os the {@code OutputStream} to serialize to
    */
   void serializePayload(Payload payload, PayloadEnvelope envelope, OutputStream os) {
      // Closing the gzip stream writes the trailer and closes the underlying stream. On the pipe,
      // that close is what gives the reading side its end of stream, so the try-with-resources
      // must cover the whole write.
      try(final OutputStream gzipOut = new GZIPOutputStream(os)) {
         log.trace(Thread.currentThread().getName() + " start payload serialization.");
         serializer.serialize(payload, envelope, CdfSequenceSerializerFactory.createSerializer(
               gzipOut));
         log.trace(Thread.currentThread().getName() + " end payload serialization.");
      } catch (IOException e) {
         throw new Bug("IO Exception during in-memory serialization of payload "
                       + "must be a bug.", e);
      }
   }

   @Override
   public void close() {
      log.trace("Entering " + SIMPLE_CLASS_NAME + ".close()");
      try {
         // shutdownNow interrupts a serialization in progress, which ends the data feeding any
         // upload that is currently reading the pipe.
         shutdownExecutorService(payloadSerializationTaskExecutor);
         shutdownExecutorService(sendExecutor);
         shutdownExecutorService(aggregationTasksExecutor);
         if (aggregator != null) {
            aggregator.close();
         }
         phRestClient.close();
      } finally {
         log.trace("Exiting " + SIMPLE_CLASS_NAME + ".close()");
      }
   }

   private void shutdownExecutorService(ExecutorService executorService) {
      // Running tasks are interrupted and queued ones are cancelled, which completes their futures.
      // The wait is bounded at two seconds, so close() does not block indefinitely.
      executorService.shutdownNow().forEach(task -> ((Future<?>) task).cancel(false));
      try {
         executorService.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         /*
          * This code is executed during the client closing and there is nothing to do about
          * the executor service, thus the exception is only logged and swallowed.
          */
         log.warn("There was an error while closing the PhClient - an executor service "
            + "was not shutdown. The upload operations are not affected, but potential "
            + "system resources may not be freed. Swallowing - nothing we can do.", e);
      }
   }

}
