package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.io.IOException;

/**
 * Writes the CDF objects of a payload into a sequence serializer.
 */
public class PayloadSerializer {

   /**
    * Writes every Resource, then every FreeFormData of the payload, and closes the serializer,
    * which ends the sequence. The envelope is not part of the sequence.
    */
   public void serialize(Payload payload, PayloadEnvelope envelope, CdfSequenceSerializer serializer)
         throws IOException {
      try (CdfSequenceSerializer sequence = serializer) {
         for (CdfAble resource : payload.getResources()) {
            sequence.write(resource);
         }
         for (CdfAble freeform : payload.getFreeforms()) {
            sequence.write(freeform);
         }
      }
   }
}
