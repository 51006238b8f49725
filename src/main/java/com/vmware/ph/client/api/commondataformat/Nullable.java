package com.vmware.ph.client.api.commondataformat;

/**
 * Documents that null is an accepted value.
 */
public @interface Nullable {
}
