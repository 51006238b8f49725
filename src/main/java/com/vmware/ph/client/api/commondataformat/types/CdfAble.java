package com.vmware.ph.client.api.commondataformat.types;

/**
 * The common type of the top-level CDF objects: {@link Resource} and {@link FreeFormData}.
 */
public interface CdfAble {
}
