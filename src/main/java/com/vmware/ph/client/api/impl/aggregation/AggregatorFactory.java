/*
 * Creates Aggregators through one shared instance, passing every argument through unchanged.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.rest.PhRestClient;

/**
 * Creates the {@link Aggregator} of a PH client.
 */
public class AggregatorFactory {

   private static final AggregatorFactory INSTANCE = new AggregatorFactory();

   public static AggregatorFactory getInstance() {
      return INSTANCE;
   }

   /**
    * Each call builds a new Aggregator, which opens its buffer file and starts its own upload
    * thread, so the caller must close each one it gets. Two Aggregators for the same collector id
    * and folder would use the same file.
    */
   public Aggregator getAggregator(String collectorId,
                                   String collectorInstanceId,
                                   long bufferUploadPeriodMillis,
                                   long bufferSizeInBytes,
                                   String bufferFolder,
                                   PayloadAuditPersister payloadAuditPersister,
                                   CeipConfigProvider ceipConfigProvider,
                                   PhRestClient phRestClient,
                                   Runnable proxySettingsRefresher) {
      return new Aggregator(collectorId, collectorInstanceId, bufferUploadPeriodMillis, bufferSizeInBytes,
                            bufferFolder, payloadAuditPersister, ceipConfigProvider, phRestClient,
                            proxySettingsRefresher);
   }
}
