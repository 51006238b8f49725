/*
 * Turns a byte array into a URL whose connections read those bytes from memory, so code that takes
 * a URL can consume in-memory data. Its stream handler serves each opened connection from the
 * captured array.
 */
package com.vmware.ph.client.common;

import com.vmware.ph.exceptions.Bug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

public class UrlFactory {
   /**
    * Reports a fixed length and stream; connect does nothing because the data is already in
    * memory.
    */
   private static class StreamUrlConnection extends URLConnection {

      private long length;
      private InputStream stream;
      public StreamUrlConnection(URL url, long length, InputStream stream) {
         super(url);
         this.length = length;
         this.stream = stream;
      }

      @Override
      public long getContentLengthLong() {
         return this.length;
      }

      @Override
      public InputStream getInputStream() throws IOException {
         return this.stream;
      }

      @Override
      public void connect() throws IOException {
         // stub.
      }
   }

   public static URL fromByteArray(byte[] bytes) {
      try {
         // Equal contents give the same hash, so different arrays can produce identical URL
         // strings.
         return new URL(null, "bytearray://" + Arrays.hashCode(bytes), new URLStreamHandler() {
               @Override
               protected URLConnection openConnection(URL u) throws IOException {
                  // A new stream per connection means each open reads from the start.
                  return new StreamUrlConnection(u, bytes.length, new ByteArrayInputStream(bytes));
               }
            });
      } catch (MalformedURLException e) {
         throw new Bug("MalformedURLException is not possible with URL name " +
               "with hardcoded format.", e);
      }
   }
}
