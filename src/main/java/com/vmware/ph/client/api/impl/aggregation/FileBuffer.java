package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.ThreadSafe;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * A {@link Buffer} kept in a file, so that what was written survives a restart.
 */
@ThreadSafe
class FileBuffer implements Buffer {

   private final Path file;
   private final long sizeInBytes;
   private final long uploadPeriodMillis;
   private OutputStream out;
   private long lastReleaseMillis = System.currentTimeMillis();
   private int handedOutLength;

   /**
    * @param sizeInBytes the size at which the buffer is ready to consume
    * @param uploadPeriodMillis the time since the last consumption after which a buffer holding
    * data is ready to consume
    */
   FileBuffer(Path file, long sizeInBytes, long uploadPeriodMillis) throws IOException {
      Files.createDirectories(file.toAbsolutePath().getParent());
      this.file = file;
      this.sizeInBytes = sizeInBytes;
      this.uploadPeriodMillis = uploadPeriodMillis;
      this.out = new FileOutputStream(file.toFile(), true);
   }

   @Override
   public synchronized void writeData(byte[] data, int offset, int length) throws IOException {
      out.write(data, offset, length);
   }

   @Override
   public synchronized boolean isReadyToConsume() {
      long length = file.toFile().length();
      return length >= sizeInBytes
         || (length > 0 && System.currentTimeMillis() - lastReleaseMillis >= uploadPeriodMillis);
   }

   /**
    * Hands out all that was written so far, until {@link #releaseData(boolean)} is called.
    */
   @Override
   public synchronized BufferedData getBufferedData() {
      byte[] data = readAll();
      handedOutLength = data.length;
      return new BufferedData(new ByteArrayInputStream(data), data.length);
   }

   /**
    * Ends the hand-out. With shouldCompress the handed-out data is removed from the file, which
    * keeps only what was written since; otherwise it stays to be handed out again.
    */
   @Override
   public synchronized void releaseData(boolean shouldCompress) {
      if (shouldCompress) {
         try {
            byte[] data = readAll();
            Path compacted = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(compacted, Arrays.copyOfRange(data, handedOutLength, data.length));
            out.close();
            Files.move(compacted, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            out = new FileOutputStream(file.toFile(), true);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
         lastReleaseMillis = System.currentTimeMillis();
      }
      handedOutLength = 0;
   }

   private byte[] readAll() {
      try {
         return Files.readAllBytes(file);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public synchronized void close() throws IOException {
      out.close();
   }
}
