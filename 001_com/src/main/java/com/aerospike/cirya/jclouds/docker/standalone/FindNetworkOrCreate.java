/*
 * Guava cache loader from a network name and address range to a Docker Network; load never reads
 * its key.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.common.cache.CacheLoader;

import org.jclouds.docker.domain.Network;

public class FindNetworkOrCreate extends CacheLoader<NetworkAndAddressRange, Network> {

	@Override
	public Network load(NetworkAndAddressRange key) throws Exception {
		return null;
	}

}
