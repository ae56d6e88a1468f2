/*
 * Immutable value holder, built through the Lombok builder, that bundles a node, its starting
 * configuration map, a Guice injector, a version string, a cluster id and the cluster's other
 * nodes.
 */
package com.aerospike.cirya.aerospike.conf;

import com.google.inject.Injector;

import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jclouds.compute.domain.NodeMetadata;

/**
 * Package-private, so code outside this package creates instances through the builder.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@EqualsAndHashCode
@Builder
public class ConfigProviderInput {
	private final NodeMetadata nodeMetadata;
    private final Map<String, Object> initialConfig; 
    private final Injector injector; 
    private final String aerospikeVersion;
    private final String clusterId;
    private final Set<? extends NodeMetadata> containersInCluster;
}
