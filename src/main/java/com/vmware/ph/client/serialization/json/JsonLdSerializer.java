/*
 * Writes CDF objects as one JSON array: the constructor emits the opening bracket, each write
 * appends JSON objects separated by a comma and newline, and close emits the closing bracket.
 * Free-form data becomes one object per row with positional keys, while a resource becomes one
 * object of lower-cased attributes and relations plus @id and @type. close must follow the last
 * write for the output to be a complete array.
 */
package com.vmware.ph.client.serialization.json;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Serializes CDF data to JSONLD format so that it can be sent to SC
 *
 */
public class JsonLdSerializer
   implements CdfSequenceSerializer
{
   private final Writer                outputWriter;
   /**
    * True until the first object is written, so only later objects are preceded by a separator.
    */
   private final AtomicBoolean         arrayEmpty              = new AtomicBoolean(true);
   /**
    * When true, close also closes the writer; the factory passes true for a writer it wraps around
    * a caller's OutputStream whose close is ignored, so closing flushes the encoder without
    * closing the caller's stream.
    */
   private final boolean               closeUnderlyingStream;

   public JsonLdSerializer(Writer outs, boolean closeUnderlyingStream)
      throws IOException
   {
      this.outputWriter = outs;
      this.closeUnderlyingStream = closeUnderlyingStream;
      outs.write('[');
   }

   /**
    * Supports two different types of CdfAble: {@link FreeFormData} and {@link Resource}
    */
   @Override
   public void write(CdfAble cdf)
      throws IOException
   {
      // Dispatch compares exact classes, so a subclass of FreeFormData or Resource is rejected
      // with Bug rather than handled.
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData) cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource) cdf);
      } else {
         throw new Bug("Received unexpected implemementation of CdfAble " + cdf.getClass().getName()
                  + " This class should be fixed to support it.");
      }
   }

   private void write(FreeFormData cdf)
      throws IOException
   {
      // Each row becomes its own array element repeating the type and id; data with no rows writes
      // nothing.
      for (AnyPrimitive[] row : cdf.getData()) {
         JSONObject result = new JSONObject();

         // Example:
         // {"_1": 0.007654235, "_2": 0.021823263, "_3": 0.07547164, "_4": 0.17303801, "_5": 0.3834978, "@type": "TicTockLight",
         // "context_id": "cfcde208-95a7-4c4b-9723-4f73632126e2"}
         for (int i = 0; i < row.length; i++) {
            // Keys are 1-based: the value at index 0 is stored under _1.
            result.put("_" + (i + 1), toJsonValue(row[i]));
         }
         result.put("@type", cdf.getType());
         result.put("context_id", cdf.getId());

         commaIfNotEmpty();
         result.write(outputWriter);
      }
   }

   private void commaIfNotEmpty()
      throws IOException
   {
      // compareAndSet succeeds only on the first call, which writes nothing; every later call
      // fails it and writes the separator.
      if (!arrayEmpty.compareAndSet(true, false)) {
         this.outputWriter.write(",\n");
      }
   }

   private void write(Resource cdf)
      throws IOException
   {
      JSONObject result = new JSONObject();
      for (Resource.KeyValue metric : cdf.getAttributes()) {
         String key = metric.getKey().toLowerCase();
         // An attribute named id is skipped because @id is set from the resource id below.
         if ("id".equalsIgnoreCase(key)) {
            continue;
         }
         result.put(key, toJsonValue(metric.getValue()));
      }
      for (RelatedResource rel : cdf.getRelations()) {
         // Relations without a target id are omitted; since put replaces, a relation whose
         // lower-cased name equals an attribute key overwrites that attribute.
         if (rel.getResourceId() != null) {
            //XXX: there is some case sensitive logic in resource matching, review it and move as appropriate
            result.put(rel.getNameOfRelation().toLowerCase(), rel.getResourceId());
         }
      }
      // Written after attributes and relations, so @id and @type take precedence over same-named
      // entries.
      result.put("@id", cdf.getId());
      result.put("@type", cdf.getType().toLowerCase());

      commaIfNotEmpty();
      result.write(outputWriter);
   }

   private Object toJsonValue(AnyPrimitive value)
   {
      Object val = value != null ? value.getValue() : null;
      // if we don't map to JSONObject.NULL, metric will be dropped during serialization
      val = val != null ? val : JSONObject.NULL;
      return val;
   }

   @Override
   public void close()
      throws IOException
   {
      this.outputWriter.write(']');
      if (closeUnderlyingStream) {
         this.outputWriter.close();
      }
   }
}
