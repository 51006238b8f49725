package com.vmware.ph.common.audit;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;

import java.io.IOException;

/**
 * Keeps a record of each payload before it is sent, so that what was sent can be audited.
 */
public interface PayloadAuditPersister {

   /**
    * Persists nothing: audit is off.
    */
   PayloadAuditPersister NO_AUDIT = (payload, envelope) -> { };

   void persistPayload(Payload payload, PayloadEnvelope envelope) throws IOException;
}
