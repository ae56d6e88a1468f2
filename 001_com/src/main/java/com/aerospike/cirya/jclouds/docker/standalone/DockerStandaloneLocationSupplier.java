package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jclouds.domain.Location;

/**
 * Supplies the provider's location set, which holds a single DockerStandaloneLocation; each call
 * to get builds a new set and location.
 */
public class DockerStandaloneLocationSupplier implements Supplier<Set<? extends Location>> {

	@Override
	public Set<? extends Location> get() {
      return ImmutableSet.of(new DockerStandaloneLocation()); 
	}

}
