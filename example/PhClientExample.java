/*
 * Builds a PH client for a fixed collector and runs its jobs in turn: fetch the manifest, upload
 * the file named by the first argument, send a payload of two resources and free-form data, then
 * buffer the same objects and wait. Each job goes through step, which prints its result or
 * exception, so one failure does not stop the rest. The client is closed by try-with-resources
 * before "closed" is printed.
 */
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Example program: uses a PhClient in turn for each of its jobs and prints what each step returned
 * or threw. Arguments: a file to upload, and optionally the server URL (else client-config.properties
 * gives it).
 */
public class PhClientExample {

   private static final long BUFFER_UPLOAD_PERIOD_MILLIS = 2000;

   public static void main(String[] args) throws Exception {
      Collector collector = new Collector("ph-example", "example-instance");
      // A second argument selects a custom server URL; with only one argument, the TESTING
      // environment is used.
      PhClientBuilder builder = args.length > 1
            ? PhClientBuilder.createForCustomServer(args[1], collector)
            : PhClientBuilder.create(UploadServiceBuilder.Environment.TESTING, collector);
      PayloadEnvelope envelope = new PayloadEnvelope(collector);
      Resource host = new Resource("Host", "host-1",
            List.of(new Resource.KeyValue("name", new AnyPrimitive("esx-1")),
                    new Resource.KeyValue("cpus", new AnyPrimitive(16))),
            List.of());
      // The "host" relation names host-1, the id of the host resource above.
      Resource vm = new Resource("VM", "vm-1",
            List.of(new Resource.KeyValue("name", new AnyPrimitive("web-server"))),
            List.of(new RelatedResource("host", "host-1")));
      FreeFormData cpuSamples = new FreeFormData("CpuSamples", "vm-1",
            List.of(new AnyPrimitive[] { new AnyPrimitive(0.25), new AnyPrimitive(0.5) },
                    new AnyPrimitive[] { new AnyPrimitive(0.75), new AnyPrimitive(1.0) }));

      try (PhClient client = builder.setBufferUploadPeriodMillis(BUFFER_UPLOAD_PERIOD_MILLIS).build()) {
         step("getManifest", () -> client.getManifest(collector.getCollectorId(), collector.getCollectorInstanceId()));
         // The step name reads args[0] before step runs, so with no arguments this throws out of
         // main, and the client is closed on the way out.
         step("upload " + args[0], () -> client.upload(collector.getCollectorId(), collector.getCollectorInstanceId(),
                                                       "example-file", new File(args[0])).get());
         // get() blocks until the send finishes; a failed send surfaces as the exception that step
         // prints.
         step("sendPayload", () -> client.sendPayload(new Payload(List.of(host, vm), List.of(cpuSamples)), envelope,
                                                      "example-payload").get());
         step("add and wait for the buffered upload", () -> {
            client.add(host, vm, cpuSamples);
            // Keeps the client open for two buffer periods, 2 × 2000 = 4000 ms, before it is
            // closed.
            Thread.sleep(2 * BUFFER_UPLOAD_PERIOD_MILLIS);
            return "added 3 objects, waited " + 2 * BUFFER_UPLOAD_PERIOD_MILLIS + " ms";
         });
      }
      System.out.println("closed");
   }

   /**
    * Catches every Exception, including checked ones from Future.get, so callers need no handling
    * of their own.
    */
   private static void step(String name, Callable<?> action) {
      try {
         System.out.println(name + " returned: " + action.call());
      } catch (Exception e) {
         System.out.println(name + " threw: " + e);
      }
   }
}
