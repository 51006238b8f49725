/*
 * Thread-safe byte buffer: writeData adds bytes, isReadyToConsume reports readiness,
 * getBufferedData exposes the contents as a stream with its length, and releaseData takes a
 * compression flag.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.ThreadSafe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

@ThreadSafe
public interface Buffer
   extends Closeable
{
   /**
    * Holds a stream and its length in final fields, exactly as given, without checks.
    */
   public class BufferedData
   {
      private final long length;
      private final InputStream inputStream;

      public BufferedData (InputStream inputStream, long length)
      {
         this.inputStream = inputStream;
         this.length = length;
      }

      public long getLength()
      {
         return length;
      }

      public InputStream getInputStream()
      {
         return inputStream;
      }

   }

   public void writeData(byte[] data, int offset, int length) throws IOException;

   boolean isReadyToConsume();

   BufferedData getBufferedData();

   void releaseData(boolean shouldCompress);
}
