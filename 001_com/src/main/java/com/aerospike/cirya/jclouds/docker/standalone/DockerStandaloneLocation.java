package com.aerospike.cirya.jclouds.docker.standalone;

import java.util.Map;
import java.util.Set;

import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;

/**
 * A fixed jclouds location of REGION scope whose id is the docker-standalone provider id; it has
 * no parent, and its metadata and ISO 3166 codes come back as null rather than empty collections.
 */
public class DockerStandaloneLocation implements Location {

	@Override
	public org.jclouds.domain.LocationScope getScope() {
		return LocationScope.REGION;
	}

	@Override
	public String getId() {
		return DockerStandaloneProviderMetadata.DOCKER_INFRA_PROVIDER;
	}

	@Override
	public String getDescription() {
		return "DockerStandalone locations";
	}

	@Override
	public Location getParent() {
		return null;
	}

	@Override
	public Map<String, Object> getMetadata() {
		return null;
	}

	@Override
	public Set<String> getIso3166Codes() {
		return null;
	}

}
