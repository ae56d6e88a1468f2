/*
 * Immutable value handed to a ConfigProvider: the node being configured, its starting config, the
 * injector, cluster id, service version and the cluster's containers, built with Lombok's builder
 * and compared field by field.
 */
package com.aerospike.cirya.generic.conf;

import com.google.inject.Injector;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jclouds.compute.domain.NodeMetadata;

@Builder
@AllArgsConstructor
@EqualsAndHashCode
@Getter
public class ConfigProviderInput {
    private final NodeMetadata nodeMetadata;
    private final Map<String, Object> initialConfig;
    private final Injector injector;
    private final String clusterId;
    private final String serviceVersion;
    private final Set<? extends NodeMetadata> containersInCluster;
}
