/*
 * Holds a typed, identified object with its attributes and its relations to other resources,
 * stored as given without checks or copies. Attributes are KeyValue pairs of a name and an
 * AnyPrimitive, and relations name another resource by id, as the example's VM points to host-1
 * through "host".
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.util.List;

/**
 * An identified object of a type, with attributes and relations to other resources.
 */
public class Resource implements CdfAble {

   /**
    * Pairs an attribute name with its primitive value; the list holding these does not reject
    * repeated keys.
    */
   public static class KeyValue {

      private final String key;
      private final AnyPrimitive value;

      public KeyValue(String key, AnyPrimitive value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public AnyPrimitive getValue() {
         return value;
      }
   }

   private final String type;
   private final String id;
   private final List<KeyValue> attributes;
   private final List<RelatedResource> relations;

   public Resource(String type, String id, List<KeyValue> attributes, List<RelatedResource> relations) {
      this.type = type;
      this.id = id;
      this.attributes = attributes;
      this.relations = relations;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public List<KeyValue> getAttributes() {
      return attributes;
   }

   public List<RelatedResource> getRelations() {
      return relations;
   }
}
