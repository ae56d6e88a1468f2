/*
 * AutoValue value type that pairs a network name with an IPv4 address range and an optional
 * gateway.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.auto.value.AutoValue;

import org.jclouds.javax.annotation.Nullable;
import org.jclouds.json.SerializedNames;

@AutoValue
public abstract class NetworkAndAddressRange {
	public abstract String name();

	public abstract String rangeIPv4();

	@Nullable
	public abstract String gateway();

	/**
	 * SerializedNames binds the JSON fields name, ipV4Range and gateway to the create parameters
	 * by position.
	 */
	@SerializedNames({ "name", "ipV4Range", "gateway" })
	public static NetworkAndAddressRange create(String name, String rangeIPv4, @Nullable String gateway) {
		return (NetworkAndAddressRange) new Object();
	}

	NetworkAndAddressRange() {
	}
}
