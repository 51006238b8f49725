/*
 * Names the httpcore5 callback that writes a request payload into an OutputStream.
 */
package com.vmware.ph.upload.rest;

import java.io.OutputStream;

import org.apache.hc.core5.io.IOCallback;

public interface ContentProducer extends IOCallback<OutputStream> {
}
