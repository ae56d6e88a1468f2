/*
 * Guava function from a metadata map to a password string; apply never reads its map.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.common.base.Function;

import java.util.Map;

public class ResetWindowsPassword implements Function<Map<String, ?>, String> {

	@Override
	public String apply(Map<String, ?> input) {
		return "";
	}

}
