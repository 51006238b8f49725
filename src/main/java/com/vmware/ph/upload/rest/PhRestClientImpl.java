/*
 * Talks to the server behind a base URI: getManifest issues a GET and returns the body as text,
 * and send streams a payload through a POST, both using one shared HTTP client. That client is
 * built from a single builder that combines the connection config with the current proxy settings,
 * and setProxySettings closes it and rebuilds it whenever those settings change. Any unexpected
 * status is turned by handleGenericProblem into an exception whose message includes the server's
 * response body. close releases the current client, and nothing rebuilds it afterwards except
 * setProxySettings.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.LibVersion;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhTransportException;
import com.vmware.ph.client.api.exceptions.SuperColliderException;
import com.vmware.ph.client.api.util.PhValidate;
import com.vmware.ph.common.ThreadSafe;
import com.vmware.ph.common.net.HttpClientSetup;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.io.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityTemplate;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST communication client, used to communicate with PhoneHome server.
 *
 */
@ThreadSafe
public class PhRestClientImpl implements ProxyAwarePhRestClient {

   private static final String MANIFEST_CONTEXT_PATH = "manifest";
   private static final Logger log = LoggerFactory.getLogger(PhRestClientImpl.class);
   private static final String EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM = "Exception while trying to build human " +
                                                                 "readable message for another connection problem. Cause: ";
   private static final String GENERIC_REQUEST_FAILED_MESSAGE = "Request failed with %s:%s";
   private final URI uri;
   private final HttpClientBuilder httpClientBuilder;

   private final HttpConnectionConfig connectionConfig;
   /**
    * Not final because setProxySettings replaces it and then rebuilds phServerClient from it.
    */
   private ProxySettings proxySettings;
   private CloseableHttpClient phServerClient;

   public PhRestClientImpl(URI uri, ProxySettings proxySettings, HttpConnectionConfig connConfig) {
      this(uri, proxySettings, HttpClientBuilder.create(), connConfig);
   }

   /**
    * Package-private so a prepared builder can be supplied; proxySettings is not checked for null
    * here, unlike in setProxySettings.
    */
   PhRestClientImpl(URI uri,
                    ProxySettings proxySettings,
                    HttpClientBuilder httpClientBuilder,
                    HttpConnectionConfig connConfig) {
      PhValidate.notNull(uri, "uri");
      PhValidate.notNull(httpClientBuilder, "httpClientBuilder");
      PhValidate.notNull(connConfig, "connConfig");
      this.uri = uri;
      this.proxySettings = proxySettings;
      this.httpClientBuilder = httpClientBuilder;
      this.connectionConfig = connConfig;
      this.phServerClient = createHttpClient();
   }

   /**
    * Applies the current connection config and proxy settings to the same builder instance on
    * every rebuild, so each new client reflects the latest proxySettings.
    */
   private CloseableHttpClient createHttpClient() {
      log.trace("Rebuilding the underlying HTTP client...");
      HttpClientSetup.setupHttpClientBuilder(this.httpClientBuilder,
                                             this.connectionConfig,
                                             this.proxySettings,
                                             new BasicCredentialsProvider());
      // Each execute makes a single attempt, so a failure surfaces as an exception instead of
      // being resent by the library.
      httpClientBuilder.disableAutomaticRetries();
      CloseableHttpClient client = httpClientBuilder.build();
      log.trace("Underlying HTTP client is built.");
      return client;
   }

   /**
    * True for any 5xx code and for 429, e.g. 503 gives true and 404 gives false.
    */
   private static boolean isServerError(int statusCode) {
      return statusCode >= HttpStatus.SC_SERVER_ERROR
         || statusCode == HttpStatus.SC_TOO_MANY_REQUESTS;
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
         throws PhClientConnectionException {
      URIBuilder builder = null;
      try {
         builder = new URIBuilder(uri.toString() + MANIFEST_CONTEXT_PATH);
         builder.setParameter("collectorId", collectorId);
         builder.setParameter("instanceId", instanceId);
         builder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }

      String uri = builder.toString();
      log.debug("Executing request: {}", uri);

      HttpGet request = new HttpGet(uri);
      request.setHeader("accept", "text/plain");

      try (CloseableHttpResponse response = phServerClient.execute(request)) {

         int statusCode = response.getCode();
         log.debug("Status code: {}; Reason: {}", statusCode, response.getReasonPhrase());

         // handleGenericProblem always throws, so the code below runs only for a 200 response.
         if (statusCode != HttpStatus.SC_OK) {
            handleGenericProblem(response);
         }

         if (response.getEntity() == null) {
            throw new Bug("response.getEntity should not be null in case of SC_OK http status");
         }
         return EntityUtils.toString(response.getEntity(), "UTF-8");
      } catch (IOException | ParseException e) {
         throw new PhTransportException("Failed to connect to " + uri, e);
      } catch (RuntimeException e) {
         log.warn("Failed to execute request: " + uri);
         throw e;
      } finally {
         // Runs on every exit path, including the exceptions above.
         request.reset();
      }
   }

   @Override
   public void close() {
      try {
         phServerClient.close();
      } catch (IOException e) {
         log.error("Error closing the underlying HttpClient while closing the PhRestClient." +
                    "This may result in resource leak and may be caused by bug in the code. "
                    + "Check the exception cause and if needed reconsider the HTTP request logic. "
                    + "Continuing as if nothing happened.",
                    e);
      }
   }

   @Override
   public synchronized void setProxySettings(ProxySettings proxySettings) {
      log.debug("Setting new proxy settings {}", proxySettings);
      PhValidate.notNull(proxySettings, "proxySettings");
      this.proxySettings = proxySettings;
      // The old client is closed before the new one is built, and any close error is ignored.
      if (phServerClient != null) {
         IOUtils.closeQuietly(phServerClient, null);
      }
      phServerClient = createHttpClient();
   }

   /**
    * Never returns normally: every path throws, so callers treat a call to it as the end of the
    * request.
    */
   private void handleGenericProblem(CloseableHttpResponse response)
         throws PhClientConnectionException {
      int statusCode = response.getCode();
      String exceptionMessage;
      try {
         exceptionMessage = buildExceptionMessage(response);
      } catch (IOException e) {
         // If the error body cannot be read, the message falls back to the status line, e.g.
         // "Request failed with 500:Internal Server Error".
         log.warn(EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM + e.getMessage(), e);
         exceptionMessage = String.format(GENERIC_REQUEST_FAILED_MESSAGE,
                                          response.getCode(),
                                          response.getReasonPhrase());
      }
      // 407 and 408 are reported as transport failures rather than as server responses.
      if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
          || statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
         throw new PhTransportException(exceptionMessage);
      } else {
         // Any 5xx or 429 is marked retryable, which the proxy-refreshing wrapper uses to decide
         // whether to reload proxy settings.
         boolean isRetryable = isServerError(statusCode)
                               || statusCode == HttpStatus.SC_TOO_MANY_REQUESTS;
         throw new SuperColliderException(
               exceptionMessage,
               statusCode,
               isRetryable);
      }
   }

   /**
    * Produces e.g. "Request failed: 404 Not Found; Reason: \n" followed by the body lines joined
    * with "\n", so a trailing newline in the body is dropped.
    */
   private String buildExceptionMessage(CloseableHttpResponse response)
         throws IOException {
      StringBuilder message = new StringBuilder("Request failed: ");
      message.append(response.getCode()).append(" ").append(response.getReasonPhrase());

      HttpEntity entity = response.getEntity();
      if (entity != null) {
         message.append("; Reason: \n");
         // The entity's content encoding is used as the reader's charset, falling back to UTF-8
         // when it is absent.
         String encoding = entity.getContentEncoding();
         if (encoding == null) {
            encoding = "UTF-8";
         }
         // Always close the InputStream, otherwise the HttpClient can't reuse the connection.
         try (InputStream input = entity.getContent()) {
            String errorCause = new BufferedReader(new InputStreamReader(input, encoding))
                  .lines()
                  .collect(Collectors.joining("\n"));
            message.append(errorCause);
         }
      }
      return message.toString();
   }

   @Override
   public void send(String collectorId,
                    String instanceId,
                    ContentProducer payload,
                    long size,
                    boolean compressedJson,
                    String collectionId)
         throws PhClientConnectionException {

      HttpPost request = prepareSendRequest(collectorId, instanceId, compressedJson, collectionId);

      CloseableHttpResponse response = null;
      try {
         // The entity makes the HTTP client "pull" the data from the producer whenever it needs it.
         HttpEntity entity = new EntityTemplate(size, null, null, payload);
         request.setEntity(entity);
         response = phServerClient.execute(request);

         int statusCode = response.getCode();
         log.debug("/hyper/send request completed with status code: {}; "
                   + "Reason Phrase: {}", statusCode, response.getReasonPhrase());

         // Only 201 counts as success for an upload; any other code, including 200, ends in an
         // exception.
         if (statusCode != HttpStatus.SC_CREATED) {
            handleGenericProblem(response);
         }
         // Drains any response body so the connection can be reused before the response is closed
         // below.
         EntityUtils.consumeQuietly(response.getEntity());
      } catch (IOException e) {
         throw new PhTransportException(
               "Exception thrown sending streaming telemetry: " + e.getMessage(), e);
      } finally {
         IOUtils.closeQuietly(response, null);
      }
   }

   /**
    * Package-private so the URI and headers can be built without executing a request.
    */
   HttpPost prepareSendRequest(String collectorId, String instanceId, boolean compressedJson,
                               String collectionId) {
      URIBuilder builder = null;
      try {
         // Strip "/v1/" from the configured base URI.
         builder = new URIBuilder(uri.toString().replace("/v1/", "") + "/hyper/send");
         builder.setParameter("_c", collectorId);
         builder.setParameter("_i", instanceId);
         builder.setParameter("_v", LibVersion.getFullVersion());
         // With a null collectionId the "_n" parameter is left out entirely.
         if (null != collectionId) {
            builder.setParameter("_n", collectionId);
         }
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }

      log.debug("Sending streaming telemetry for {}", collectorId);
      String uri = builder.toString();
      log.debug("Executing request: {}", uri);

      HttpPost request = new HttpPost(uri);
      request.setHeader("accept", "application/json");
      // Without compressedJson no content-type or content-encoding header is set, and only the
      // accept header is sent.
      if (compressedJson) {
         request.addHeader("content-type", "application/json");
         request.addHeader("content-encoding", "gzip");
      }
      return request;
   }
}
