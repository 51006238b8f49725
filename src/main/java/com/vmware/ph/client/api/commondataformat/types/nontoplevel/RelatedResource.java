package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

/**
 * A named relation to another resource, given by its id.
 */
public class RelatedResource {

   private final String nameOfRelation;
   private final String resourceId;

   public RelatedResource(String nameOfRelation, String resourceId) {
      this.nameOfRelation = nameOfRelation;
      this.resourceId = resourceId;
   }

   public String getNameOfRelation() {
      return nameOfRelation;
   }

   public String getResourceId() {
      return resourceId;
   }
}
