package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

/**
 * A primitive value: a String, a Number or a Boolean.
 */
public class AnyPrimitive {

   private final Object value;

   public AnyPrimitive(String value) {
      this.value = value;
   }

   public AnyPrimitive(Number value) {
      this.value = value;
   }

   public AnyPrimitive(Boolean value) {
      this.value = value;
   }

   public Object getValue() {
      return value;
   }
}
