package com.vmware.ph.client.api.commondataformat.dimensions;

/**
 * The collector that data is sent for, and the instance of it.
 */
public class Collector {

   private final String collectorId;
   private final String collectorInstanceId;

   public Collector(String collectorId, String collectorInstanceId) {
      this.collectorId = collectorId;
      this.collectorInstanceId = collectorInstanceId;
   }

   public String getCollectorId() {
      return collectorId;
   }

   public String getCollectorInstanceId() {
      return collectorInstanceId;
   }
}
