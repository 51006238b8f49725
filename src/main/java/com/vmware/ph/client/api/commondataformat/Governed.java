package com.vmware.ph.client.api.commondataformat;

/**
 * Documents a value whose content is governed by the collection rules.
 */
public @interface Governed {

   /**
    * The value has a governed format.
    */
   @interface Format {
   }
}
