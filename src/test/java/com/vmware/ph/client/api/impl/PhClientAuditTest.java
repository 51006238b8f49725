/*
 * Checks the audit trail of sendPayload: the entry written before upload matches what the server
 * received, a full audit file rotates only when rotation is on, and a failing persister stops the
 * send before any request is made.
 */
package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.common.audit.AuditFileConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PhClientAuditTest extends CollectionServerTestBase {

   /**
    * Builds a fresh client per call and waits on each send's future, so every upload is done
    * before the client closes and the audit file is read.
    */
   private void send(AuditFileConfig config, String... resourceIds) throws Exception {
      try (PhClient client = builder().setAuditFileConfig(config).build()) {
         for (String id : resourceIds) {
            client.sendPayload(payloadOf(resource(id)), ENVELOPE, "upload-" + id).get();
         }
      }
   }

   @Test
   void sentPayloadIsWrittenToTheAuditFileFirst() throws Exception {
      // The audit folder does not exist yet, so this also checks that it is created.
      Path audit = tmp.resolve("audit").resolve("sent.txt");
      send(new AuditFileConfig(audit.toString(), true, 1 << 20, 3), "vm-1");

      List<String> lines = Files.readAllLines(audit);
      assertTrue(lines.get(0).contains("collectorId=" + COLLECTOR_ID), lines.get(0));
      JSONArray sent = new JSONArray(new String(received("received").get(0), StandardCharsets.UTF_8));
      // The entry's second line, the JSON-LD array, must equal the body the server stored.
      assertTrue(sent.similar(new JSONArray(lines.get(1))));
   }

   @Test
   void fullAuditFileIsRotatedOnlyWhenRotationIsOn() throws Exception {
      Path audit = tmp.resolve("rotated.txt");
      // Each entry is longer than the 100-byte limit, so every write after the first rotates.
      // After vm-4 the file holds vm-4, .1 holds vm-3 and .2 holds vm-2, while vm-1 has been
      // deleted because only two copies are kept.
      send(new AuditFileConfig(audit.toString(), true, 100, 2), "vm-1", "vm-2", "vm-3", "vm-4");
      assertTrue(Files.readString(audit).contains("vm-4"));
      assertTrue(Files.readString(Path.of(audit + ".1")).contains("vm-3"));
      assertTrue(Files.readString(Path.of(audit + ".2")).contains("vm-2"));
      assertFalse(Files.exists(Path.of(audit + ".3")));

      Path growing = tmp.resolve("growing.txt");
      // With rotation off the same limit is ignored, and both entries stay in one file.
      send(new AuditFileConfig(growing.toString(), false, 100, 2), "vm-1", "vm-2");
      assertTrue(Files.readString(growing).contains("vm-1"));
      assertFalse(Files.exists(Path.of(growing + ".1")));
   }

   @Test
   void failedAuditWriteStopsTheSend() {
      // The persister's IOException surfaces from sendPayload itself as
      // AuditFileWritingFailedException, not through the future, and the stub sees no request.
      try (PhClient client = builder().setPayloadAuditPersister((payload, envelope) -> {
         throw new IOException("disk full");
      }).build()) {
         assertThrows(AuditFileWritingFailedException.class,
                      () -> client.sendPayload(payloadOf(resource("vm-1")), ENVELOPE, "upload-1"));
      }
      assertEquals(0, stub.getRequestCount());
   }
}
