package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a sequence of CDF objects; close ends the sequence.
 */
public interface CdfSequenceSerializer extends Closeable {

   void write(CdfAble cdf) throws IOException;
}
