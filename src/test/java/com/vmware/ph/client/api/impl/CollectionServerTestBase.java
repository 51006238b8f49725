/*
 * Gives each test a stub collection server rooted in a temporary folder, started before and
 * stopped after every test, plus PhClient builders pointed at it. Manifests are written to
 * tmp/manifests under the collector id. Each upload the stub stores is a file under the named
 * received folder, which received() reads back. The builders shorten jitter and backoff so that
 * retries finish fast, and they put the buffer and the audit file in the same temporary folder.
 */
package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.common.audit.AuditFileConfig;

import collectionserver.CollectionServerStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each test against the stand-in for the collection server (stubs/) on a free port.
 */
abstract class CollectionServerTestBase {

   static final String COLLECTOR_ID = "test-collector";
   static final String INSTANCE_ID = "instance-1";
   /**
    * Shared by all tests, so the collector in the builder and in every sent envelope is the same.
    */
   static final PayloadEnvelope ENVELOPE = new PayloadEnvelope(new Collector(COLLECTOR_ID, INSTANCE_ID));

   @TempDir
   Path tmp;
   CollectionServerStub stub;

   @BeforeEach
   void startStub() throws Exception {
      // A null keystore gives the plain http stub that url() addresses.
      stub = startStub("received", null);
   }

   @AfterEach
   void stopStub() {
      stub.stop();
   }

   /**
    * Port 0 lets the stub take a free port, read back through getPort; a keystore makes it serve
    * https, as the TLS test does with the password changeit.
    */
   CollectionServerStub startStub(String receivedFolder, Path keystore) throws Exception {
      return new CollectionServerStub(0, Files.createDirectories(tmp.resolve("manifests")),
                                      tmp.resolve(receivedFolder), keystore, "changeit");
   }

   String url(CollectionServerStub server) {
      return "http://localhost:" + server.getPort() + "/v1/";
   }

   /**
    * Jitter of at least 10 ms and backoff of at most 50 ms keep retried requests within the test
    * waits; the audit file rotates at 1 << 20 = 1,048,576 bytes and keeps one history file.
    */
   PhClientBuilder builder(String url) {
      return PhClientBuilder.createForCustomServer(url, ENVELOPE.getCollector())
         .setMinJitterDuration(Duration.ofMillis(10))
         .setMaxBackoffDuration(Duration.ofMillis(50))
         .setBufferFolder(tmp.resolve("buffer").toString())
         .setAuditFileConfig(new AuditFileConfig(tmp.resolve("audit.txt").toString(), true, 1 << 20, 1));
   }

   PhClientBuilder builder() {
      return builder(url(stub));
   }

   void writeManifest(String manifest) throws IOException {
      Files.writeString(tmp.resolve("manifests").resolve(COLLECTOR_ID), manifest);
   }

   /**
    * The uploads that the stand-in stored in the folder, oldest first.
    */
   List<byte[]> received(String receivedFolder) {
      // Files are ordered by name. A missing folder surfaces as UncheckedIOException, as does a
      // failed read of a single file, since a lambda in a stream cannot throw IOException.
      try (Stream<Path> files = Files.list(tmp.resolve(receivedFolder))) {
         return files.sorted().map(file -> {
            try {
               return Files.readAllBytes(file);
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
         }).collect(Collectors.toList());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * A VM resource whose only property is name, holding "name of " plus the id, e.g. "name of
    * vm-1", which the transport test checks.
    */
   static Resource resource(String id) {
      return new Resource("VM", id, List.of(new Resource.KeyValue("name", new AnyPrimitive("name of " + id))),
                          List.of());
   }

   static Payload payloadOf(Resource resource) {
      return new Payload(List.of(resource), List.of());
   }

   /**
    * Polls every 20 ms and fails the test once 10 seconds pass without the condition holding; a
    * condition that is true at once returns without sleeping.
    */
   static void waitFor(BooleanSupplier condition) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 10_000;
      while (!condition.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting for the condition");
         Thread.sleep(20);
      }
   }
}
