/*
 * Serializes a payload with two resources and one free-form data set into a writer, then compares
 * the parsed output, regardless of key order, with the expected JSON-LD array.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PayloadSerializerTest {

   @Test
   void writesResourcesThenFreeFormRowsAsOneJsonLdArray() throws Exception {
      // The host's keys cover the naming rules the expected output shows: Name becomes name, ID is
      // left out, a number stays a number, a null value is written as null, and the related
      // Cluster becomes a cluster key holding its id.
      Resource host = new Resource("Host", "host-1",
            List.of(new Resource.KeyValue("Name", new AnyPrimitive("esx-1")),
                    new Resource.KeyValue("ID", new AnyPrimitive("dropped")),
                    new Resource.KeyValue("cpus", new AnyPrimitive(8)),
                    new Resource.KeyValue("vendor", null)),
            List.of(new RelatedResource("Cluster", "cluster-7")));
      // The VM's own id key is left out as well, so only @id, @type and the host link remain.
      Resource vm = new Resource("VM", "vm-1", List.of(new Resource.KeyValue("id", new AnyPrimitive("vm-1"))),
            List.of(new RelatedResource("Host", "host-1")));
      // Each row of free-form data becomes its own object: values go under _1, _2 in column order,
      // the type name is kept as given, and the context id goes under context_id.
      FreeFormData samples = new FreeFormData("Samples", "ctx-1",
            List.of(new AnyPrimitive[] { new AnyPrimitive(0.5), new AnyPrimitive(true) },
                    new AnyPrimitive[] { new AnyPrimitive("x") }));
      StringWriter json = new StringWriter();

      new PayloadSerializer().serialize(new Payload(List.of(host, vm), List.of(samples)),
                                        new PayloadEnvelope(new Collector("c", "i")),
                                        CdfSequenceSerializerFactory.createSerializer(json));

      JSONArray expected = new JSONArray("[{'@id':'host-1','@type':'host','name':'esx-1','cpus':8,"
            + "'vendor':null,'cluster':'cluster-7'},"
            + "{'@id':'vm-1','@type':'vm','host':'host-1'},"
            + "{'_1':0.5,'_2':true,'@type':'Samples','context_id':'ctx-1'},"
            + "{'_1':'x','@type':'Samples','context_id':'ctx-1'}]");
      // similar compares values without regard to key order; the raw output serves as the failure
      // message.
      assertTrue(expected.similar(new JSONArray(json.toString())), json.toString());
   }
}
