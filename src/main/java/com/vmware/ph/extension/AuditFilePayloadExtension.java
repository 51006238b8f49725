/*
 * Records every payload in an audit file before it is sent. persistPayload builds one entry: a
 * header line with the current instant, the collector id and the instance id, then the payload
 * serialized as JSON-LD, then a newline. It encodes the entry as UTF-8, rotates the file first
 * when the entry would push it past the size limit, and then appends it. Rotation shifts the
 * numbered sibling files up by one. The config is set separately and read once per call.
 */
package com.vmware.ph.extension;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Appends each payload to the audit file, as the JSON-LD that is sent, after a line with the time
 * and the collector.
 */
public class AuditFilePayloadExtension implements PayloadAuditPersister {

   /**
    * Volatile so that a config set from another thread is seen by the next persistPayload;
    * persistPayload dereferences it without a check, so it has to be set before the first payload.
    */
   private volatile AuditFileConfig auditFileConfig;

   public void setAuditFileConfiguration(AuditFileConfig auditFileConfig) {
      this.auditFileConfig = auditFileConfig;
   }

   @Override
   public synchronized void persistPayload(Payload payload, PayloadEnvelope envelope) throws IOException {
      Collector collector = envelope.getCollector();
      StringWriter entry = new StringWriter();
      entry.write(Instant.now() + " collectorId=" + collector.getCollectorId()
                  + " instanceId=" + collector.getCollectorInstanceId() + "\n");
      new PayloadSerializer().serialize(payload, envelope, CdfSequenceSerializerFactory.createSerializer(entry));
      entry.write("\n");
      byte[] bytes = entry.toString().getBytes(StandardCharsets.UTF_8);

      // Read into a local once, so the path, rotation flag, limit and history count of one call
      // all come from the same config even if the setter runs meanwhile.
      AuditFileConfig config = auditFileConfig;
      Path file = Paths.get(config.getFilePath()).toAbsolutePath();
      // Creates any missing parent folders, so a path inside a folder that does not exist yet
      // still works.
      Files.createDirectories(file.getParent());
      long size = Files.exists(file) ? Files.size(file) : 0;
      // An empty or missing file is never rotated, so a single entry larger than the limit is
      // still written whole. Example: with a limit of 100, a file of 80 bytes and an entry of 30
      // bytes, 110 > 100, so the file is rotated and the entry starts a new file.
      if (config.isRotationEnabled() && size > 0 && size + bytes.length > config.getSizeLimitInBytes()) {
         rotate(file, config.getHistoryCount());
      }
      // CREATE together with APPEND makes the file again after rotation has moved or deleted it.
      Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
   }

   /**
    * The file becomes file.1, file.1 becomes file.2 and so on; no more than historyCount old files
    * are kept.
    */
   private static void rotate(Path file, int historyCount) throws IOException {
      // Example with historyCount 2: file.2 is deleted, file.1 moves to file.2, and then the file
      // itself moves to file.1.
      Files.deleteIfExists(history(file, historyCount));
      for (int i = historyCount - 1; i >= 1; i--) {
         if (Files.exists(history(file, i))) {
            Files.move(history(file, i), history(file, i + 1), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      // With a history count of zero no copies are kept, and the full file is deleted instead.
      if (historyCount > 0) {
         Files.move(file, history(file, 1), StandardCopyOption.REPLACE_EXISTING);
      } else {
         Files.delete(file);
      }
   }

   private static Path history(Path file, int index) {
      // Example: audit.txt with index 2 gives audit.txt.2 in the same folder.
      return file.resolveSibling(file.getFileName() + "." + index);
   }
}
