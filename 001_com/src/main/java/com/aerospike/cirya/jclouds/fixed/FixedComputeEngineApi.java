/*
 * Closeable API type that FixedApiModule binds as the HTTP API; close has nothing to release and
 * does nothing.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Supplier;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

public class FixedComputeEngineApi implements Closeable {
	
	@Override
	public void close() throws IOException {
		// No op
	}

	public Supplier<Set<String>> getInstanceApi() {
		return null;
	}

}
