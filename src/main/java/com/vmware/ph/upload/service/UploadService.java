package com.vmware.ph.upload.service;

/**
 * An upload service; PhClientImpl takes one in its constructors without buffering but does not use
 * it.
 */
public interface UploadService {
}
