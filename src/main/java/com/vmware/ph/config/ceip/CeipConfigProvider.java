package com.vmware.ph.config.ceip;

/**
 * Tells whether the Customer Experience Improvement Program (CEIP) is enabled, i.e. whether data
 * may be sent.
 */
@FunctionalInterface
public interface CeipConfigProvider {

   boolean isCeipEnabled();
}
