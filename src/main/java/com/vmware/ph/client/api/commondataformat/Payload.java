/*
 * Holds the resources and free-form objects of one upload. The constructor stores the given
 * collections without copying or checking them, so later changes by the caller show through the
 * getters. PayloadSerializer writes the resources before the free-form data.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.Collection;

/**
 * The CDF objects sent in one upload. The collections are kept as given.
 */
public class Payload {

   private final Collection<Resource> resources;
   private final Collection<FreeFormData> freeforms;

   public Payload(Collection<Resource> resources, Collection<FreeFormData> freeforms) {
      this.resources = resources;
      this.freeforms = freeforms;
   }

   public Collection<Resource> getResources() {
      return resources;
   }

   public Collection<FreeFormData> getFreeforms() {
      return freeforms;
   }
}
