package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.exceptions.PhTransportException;
import com.vmware.ph.client.api.exceptions.SuperColliderException;
import com.vmware.ph.client.common.UrlFactory;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.rest.HttpBuilder;
import com.vmware.ph.upload.rest.PhRestClient;

import collectionserver.CollectionServerStub;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * Drives PhClient and PhRestClient against the stub server to check manifest reads, retry rules,
 * byte-exact uploads, JSON-LD payloads, trust of a self-signed certificate, sending through a
 * proxy, fallback to a second server, and that a disabled CEIP blocks every send. Request counts
 * from the stub show how many attempts were made.
 */
class PhClientTransportTest extends CollectionServerTestBase {

   /**
    * Stored under the collector id and expected back unchanged from getManifest.
    */
   private static final String MANIFEST = "{\"collectorId\":\"test-collector\"}";

   @Test
   void getManifestReturnsTheStoredManifest() throws Exception {
      writeManifest(MANIFEST);
      try (PhClient client = builder().build()) {
         assertEquals(MANIFEST, client.getManifest(COLLECTOR_ID, INSTANCE_ID));
      }
   }

   @Test
   void serverErrorIsRetriedAfterTheProxySettingsAreLookedUpAgain() throws Exception {
      writeManifest(MANIFEST);
      AtomicInteger lookups = new AtomicInteger();
      // One 503, then success: the test expects two requests and two proxy lookups, the first one
      // and the one made again after the failed attempt.
      stub.failNext(503, 1);
      try (PhClient client = builder().setProxyProvider(config -> {
         lookups.incrementAndGet();
         return ProxySettings.NO_PROXY;
      }).build()) {
         assertEquals(MANIFEST, client.getManifest(COLLECTOR_ID, INSTANCE_ID));
      }
      assertEquals(2, stub.getRequestCount());
      assertEquals(2, lookups.get());
   }

   /**
    * No manifest is written, so the stub answers 404, which is thrown as SuperColliderException
    * after a single request.
    */
   @Test
   void notFoundIsNotRetried() throws Exception {
      try (PhClient client = builder().build()) {
         SuperColliderException e = assertThrows(SuperColliderException.class,
                                                 () -> client.getManifest(COLLECTOR_ID, INSTANCE_ID));
         assertEquals(404, e.getResponseCode());
      }
      assertEquals(1, stub.getRequestCount());
   }

   @Test
   void fileAndByteArrayUploadsArriveByteForByte() throws Exception {
      byte[] fileContent = new byte[100_000];
      // A fixed seed gives the same 100,000 bytes on every run.
      new Random(1).nextBytes(fileContent);
      Path file = Files.write(tmp.resolve("upload.bin"), fileContent);
      byte[] bytes = "some bytes".getBytes(StandardCharsets.UTF_8);
      try (PhClient client = builder().build()) {
         // Each get waits for its upload, so the two arrive in order; the test expects the file
         // first and the byte array second.
         client.upload(COLLECTOR_ID, INSTANCE_ID, "upload-1", file.toFile()).get();
         client.upload(COLLECTOR_ID, INSTANCE_ID, "upload-2", UrlFactory.fromByteArray(bytes)).get();
      }
      List<byte[]> received = received("received");
      assertEquals(2, received.size());
      assertArrayEquals(fileContent, received.get(0));
      assertArrayEquals(bytes, received.get(1));
   }

   @Test
   void sentPayloadArrivesAsJsonLd() throws Exception {
      try (PhClient client = builder().build()) {
         client.sendPayload(payloadOf(resource("vm-1")), ENVELOPE, "upload-1").get();
      }
      JSONArray arrived = new JSONArray(new String(received("received").get(0), StandardCharsets.UTF_8));
      assertEquals(1, arrived.length());
      assertEquals("vm-1", arrived.getJSONObject(0).get("@id"));
      assertEquals("name of vm-1", arrived.getJSONObject(0).get("name"));
   }

   @Test
   void acceptedIssuersTrustTheSelfSignedCertificate() throws Exception {
      // The plain stub is stopped here, and the https one, assigned to stub, is stopped after the
      // test.
      stub.stop();
      Path keystore = Paths.get(getClass().getResource("/localhost.p12").toURI());
      stub = startStub("received", keystore);
      // The certificate is read from the same PKCS12 file, under the alias localhost, with the
      // password the stub is started with.
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keystore)) {
         keys.load(in, "changeit".toCharArray());
      }
      X509Certificate certificate = (X509Certificate) keys.getCertificate("localhost");
      writeManifest(MANIFEST);
      String url = "https://localhost:" + stub.getPort() + "/v1/";
      try (PhClient trusting = builder(url).setAcceptedIssuers(new X509Certificate[] { certificate }).build();
           PhClient untrusting = builder(url).setMaxRetries(1).build()) {
         assertEquals(MANIFEST, trusting.getManifest(COLLECTOR_ID, INSTANCE_ID));
         assertThrows(PhTransportException.class, () -> untrusting.getManifest(COLLECTOR_ID, INSTANCE_ID));
      }
   }

   @Test
   void proxySettingsSendTheRequestsThroughTheProxy() throws Exception {
      writeManifest(MANIFEST);
      // The server's host is never looked up: only the proxy is connected to.
      try (PhClient client = builder("http://collector.invalid/v1/")
            .setProxySettings(new ProxySettings("localhost", stub.getPort())).build()) {
         assertEquals(MANIFEST, client.getManifest(COLLECTOR_ID, INSTANCE_ID));
      }
      // The stub was reached as the proxy exactly once.
      assertEquals(1, stub.getProxiedRequestCount());
   }

   @Test
   void fallbackTakesOverOnServerErrorsOnly() throws Exception {
      CollectionServerStub fallback = startStub("fallback", null);
      // Built directly with HttpBuilder, so the PhRestClient itself is under test, with the second
      // stub as a fallback that stores into its own folder.
      try (PhRestClient client = new HttpBuilder(URI.create(url(stub)))
            .withFallback(URI.create(url(fallback))).build()) {
         // A 503 moves the send to the fallback, which stores it.
         stub.failNext(503, 1);
         client.send(COLLECTOR_ID, INSTANCE_ID, out -> out.write('1'), 1, false, null);
         assertEquals(1, received("fallback").size());

         // A 400 is thrown with its code and does not reach the fallback, whose count stays at
         // one.
         stub.failNext(400, 1);
         SuperColliderException e = assertThrows(SuperColliderException.class,
               () -> client.send(COLLECTOR_ID, INSTANCE_ID, out -> out.write('2'), 1, false, null));
         assertEquals(400, e.getResponseCode());
         assertEquals(1, received("fallback").size());
      } finally {
         fallback.stop();
      }
   }

   @Test
   void nothingIsSentWhileCeipIsOff() throws Exception {
      // CEIP is off and the buffer period is 0, so any buffered upload would go out at once.
      try (PhClient client = builder().setCeipConfigProvider(() -> false).setBufferUploadPeriodMillis(0).build()) {
         ExecutionException sent = assertThrows(ExecutionException.class,
               () -> client.sendPayload(payloadOf(resource("vm-1")), ENVELOPE, "upload-1").get());
         // Both sendPayload and upload fail through their futures with a PhClientException cause
         // rather than throwing.
         assertInstanceOf(PhClientException.class, sent.getCause());
         ExecutionException uploaded = assertThrows(ExecutionException.class,
               () -> client.upload(COLLECTOR_ID, INSTANCE_ID, "upload-2", UrlFactory.fromByteArray(new byte[1])).get());
         assertInstanceOf(PhClientException.class, uploaded.getCause());
         // add does not throw; the half-second wait gives the buffer time to upload, and the stub
         // must still see no request.
         client.add(resource("vm-2"));
         Thread.sleep(500);
      }
      assertEquals(0, stub.getRequestCount());
   }
}
