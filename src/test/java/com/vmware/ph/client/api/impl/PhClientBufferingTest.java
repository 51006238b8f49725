package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * Checks the buffered path of PhClient.add. Added objects are batched into one upload matching
 * what sendPayload would produce. Server errors leave the data buffered until a later attempt
 * succeeds. A buffer left behind by a closed client is uploaded by the next one, and a client for
 * simple file uploads refuses add.
 */
class PhClientBufferingTest extends CollectionServerTestBase {

   /**
    * Fails unless exactly one upload arrived, then parses it.
    */
   private JSONArray arrivedUpload() {
      List<byte[]> received = received("received");
      assertEquals(1, received.size());
      return new JSONArray(new String(received.get(0), StandardCharsets.UTF_8));
   }

   @Test
   void addedObjectsArriveInOneUploadAsSendPayloadWouldSendThem() throws Exception {
      FreeFormData samples = new FreeFormData("Samples", "ctx-1",
            List.of(new AnyPrimitive[] { new AnyPrimitive(1) }, new AnyPrimitive[] { new AnyPrimitive(2) }));
      // Resources and free-form data added in one call are expected in a single upload; the client
      // closes only after that upload arrives.
      try (PhClient client = builder().setBufferUploadPeriodMillis(500).build()) {
         client.add(resource("vm-1"), resource("vm-2"), samples);
         waitFor(() -> !received("received").isEmpty());
      }
      // The expected body is sendPayload's serialization of the same objects with the shared
      // envelope.
      StringWriter expected = new StringWriter();
      new PayloadSerializer().serialize(new Payload(List.of(resource("vm-1"), resource("vm-2")), List.of(samples)),
                                        ENVELOPE, CdfSequenceSerializerFactory.createSerializer(expected));
      assertTrue(new JSONArray(expected.toString()).similar(arrivedUpload()));
   }

   @Test
   void bufferedDataStaysWhileTheServerFailsAndArrivesLater() throws Exception {
      // Two 503 answers, then success: the test expects three requests in total and the data in
      // the one stored upload.
      stub.failNext(503, 2);
      try (PhClient client = builder().setBufferUploadPeriodMillis(0).build()) {
         client.add(resource("vm-1"));
         waitFor(() -> !received("received").isEmpty());
      }
      assertEquals(3, stub.getRequestCount());
      assertEquals("vm-1", arrivedUpload().getJSONObject(0).get("@id"));
   }

   @Test
   void aNewClientUploadsWhatAClosedOneLeftInTheBufferFolder() throws Exception {
      // The buffer file lives in the buffer folder, named by the collector id with a .buffer
      // suffix.
      Path bufferFile = tmp.resolve("buffer").resolve(COLLECTOR_ID + ".buffer");
      // This client keeps the builder's upload period, and the test expects it to close with the
      // data still on disk and no request made.
      try (PhClient first = builder().build()) {
         first.add(resource("vm-1"));
         waitFor(() -> bufferFile.toFile().length() > 0);
      }
      assertEquals(0, stub.getRequestCount());
      // A period of 0 lets the second client upload at once what it finds in the buffer file,
      // which is empty afterwards.
      try (PhClient second = builder().setBufferUploadPeriodMillis(0).build()) {
         waitFor(() -> !received("received").isEmpty());
      }
      assertEquals("vm-1", arrivedUpload().getJSONObject(0).get("@id"));
      assertEquals(0, bufferFile.toFile().length());
   }

   @Test
   void clientForSimpleFileUploadsDoesNotBuffer() {
      // createForSimpleFileUploads yields a client whose add throws UnsupportedOperationException.
      try (PhClient client = PhClientBuilder.createForSimpleFileUploads(UploadServiceBuilder.Environment.TESTING,
                                                                         ENVELOPE.getCollector()).build()) {
         assertThrows(UnsupportedOperationException.class, () -> client.add(resource("vm-1")));
      }
   }
}
