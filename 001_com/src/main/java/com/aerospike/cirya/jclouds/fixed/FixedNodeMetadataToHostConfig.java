/*
 * Maps a jclouds node to its fixed-host configuration by looking up the node's hostname in the
 * injected map named "com.aerospike.cirya.jclouds.fixed.config". The constructor keeps a reference
 * to that map.
 */
package com.aerospike.cirya.jclouds.fixed;

import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import org.jclouds.compute.domain.NodeMetadata;

public class FixedNodeMetadataToHostConfig implements Function<NodeMetadata, FixedHostConfig> {

    private final Map<String, FixedHostConfig> hostConfigs;
    
    @Inject
    public FixedNodeMetadataToHostConfig(@Named("com.aerospike.cirya.jclouds.fixed.config") Map<String, FixedHostConfig> hostConfigs) {
        this.hostConfigs = hostConfigs;
    }
    
    @Override
    public FixedHostConfig apply(NodeMetadata nodeMetadata) {
        // The key is the hostname, not the node id. A hostname with no entry throws a
        // RuntimeException that names it, so the method never returns null for an unknown host.
        if (hostConfigs.containsKey(nodeMetadata.getHostname())) {
            return hostConfigs.get(nodeMetadata.getHostname());
        }
        throw new RuntimeException("Node " + nodeMetadata.getHostname() + " does not exist.");
    }   
}
