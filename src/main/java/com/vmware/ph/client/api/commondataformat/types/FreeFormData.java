/*
 * Holds rows of primitive values under a type and an id, with each list element being one row; for
 * example, CpuSamples for vm-1 holds two rows of two numbers. Fields are stored as given, without
 * checks.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;

import java.util.List;

/**
 * Rows of primitive values of one type, without a schema.
 */
public class FreeFormData implements CdfAble {

   private final String type;
   private final String id;
   private final List<AnyPrimitive[]> data;

   public FreeFormData(String type, String id, List<AnyPrimitive[]> data) {
      this.type = type;
      this.id = id;
      this.data = data;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public List<AnyPrimitive[]> getData() {
      return data;
   }
}
