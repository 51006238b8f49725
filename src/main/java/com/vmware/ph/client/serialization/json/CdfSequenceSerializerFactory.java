package com.vmware.ph.client.serialization.json;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Used to obtain a serializer for a TQL/CDF sequence.
 *
 */
public class CdfSequenceSerializerFactory
{
   /**
    * Its close does nothing, so closing the serializer flushes and closes the writer but leaves
    * the caller's stream open.
    */
   private static class IgnoreCloseOutputStream
      extends FilterOutputStream
   {
      public IgnoreCloseOutputStream(OutputStream out)
      {
         super(out);
      }

      @Override
      public void close()
      {
         //ignore
      }
   }

   /**
    * Creates a serializer capable of serializing CDF metrics objects into the specified writer as JSON.
    *
    * @param writer writer that will receive the JSON string; it is not closed by the serializer
    *
    * @return a CDF sequence serializer writing into the specified writer
    */
   public static CdfSequenceSerializer createSerializer(Writer writer)
      throws IOException
   {
      // With false, close writes the final ']' but leaves the caller's writer open.
      return new JsonLdSerializer(writer, false);
   }

   /**
    * Returns a CDF sequence serializer capable of serializing CDF metrics objects into an {@link OutputStream} using
    * the UTF-8 encoding.
    *
    * @param stream
    *           the stream into the CDF metrics objects will be serialized
    *
    * @return a CDF sequence serializer capable of serializing CDF metrics objects into the specified
    *         {@link OutputStream}
    * @throws IOException
    */
   public static CdfSequenceSerializer createSerializer(OutputStream stream)
      throws IOException
   {
      // Passing true lets close flush the encoder's buffered bytes into the stream; the wrapper
      // keeps the caller's stream itself open.
      @SuppressWarnings("resource")
      OutputStreamWriter writer = new OutputStreamWriter(new IgnoreCloseOutputStream(stream), StandardCharsets.UTF_8);
      return new JsonLdSerializer(writer, true);
   }
}
