package com.vmware.ph.client.api.commondataformat;

/**
 * Documents an identifier.
 */
public @interface Id {

   @interface Scope {

      /**
       * The identifier is unique everywhere.
       */
      @interface Universe {
      }
   }
}
