/*
 * Holds the injection name of the host configuration map that FixedComputeServiceContextModule
 * provides.
 */
package com.aerospike.cirya.jclouds.fixed;

public class FixedBindingConstants {
	public static final String FIXED_HOSTS_CONFIG = "com.aerospike.cirya.jclouds.fixed.config";
}
