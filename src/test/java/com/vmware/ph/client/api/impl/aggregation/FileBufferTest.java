/*
 * Checks FileBuffer's readiness rule and its hand-out and release cycle, including that unreleased
 * data survives reopening the same path.
 */
package com.vmware.ph.client.api.impl.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBufferTest {

   @TempDir
   Path tmp;

   private static void write(Buffer buffer, String data) throws IOException {
      byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
      buffer.writeData(bytes, 0, bytes.length);
   }

   /**
    * Reads the handed-out data fully and checks its reported length; the ASCII test strings make
    * the character and byte counts equal.
    */
   private static String handOut(Buffer buffer) throws IOException {
      Buffer.BufferedData data = buffer.getBufferedData();
      String text = new String(data.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(text.length(), data.getLength());
      return text;
   }

   @Test
   void isReadyAtItsSizeOrWhenThePeriodHasPassedWithData() throws IOException {
      // The second argument acts as the size at which the buffer is ready and the third as the
      // period. With an endless period only 10 bytes make it ready, while a period of 0 makes it
      // ready as soon as it holds any data, but not while it is empty.
      try (Buffer bySize = new FileBuffer(tmp.resolve("size"), 10, Long.MAX_VALUE);
           Buffer byPeriod = new FileBuffer(tmp.resolve("period"), 10, 0)) {
         write(bySize, "12345");
         assertFalse(bySize.isReadyToConsume());
         write(bySize, "67890");
         assertTrue(bySize.isReadyToConsume());

         assertFalse(byPeriod.isReadyToConsume());
         write(byPeriod, "1");
         assertTrue(byPeriod.isReadyToConsume());
      }
   }

   @Test
   void releaseRemovesTheHandedOutDataOnlyAfterSuccess() throws IOException {
      try (Buffer buffer = new FileBuffer(tmp.resolve("buffer"), 100, 0)) {
         write(buffer, "abc");
         assertEquals("abc", handOut(buffer));
         write(buffer, "de");
         // A failed release keeps the handed-out abc, and the de written since is appended behind
         // it.
         buffer.releaseData(false);

         assertEquals("abcde", handOut(buffer));
         write(buffer, "f");
         // A successful release removes only the handed-out abcde and keeps the f written after
         // the hand-out.
         buffer.releaseData(true);

         assertEquals("f", handOut(buffer));
         buffer.releaseData(false);
      }
      // Reopening the same path hands out the f that was left unreleased.
      try (Buffer reopened = new FileBuffer(tmp.resolve("buffer"), 100, 0)) {
         assertEquals("f", handOut(reopened));
      }
   }
}
