/*
 * Resolves one node by its configured host key: it reads the host's stored metadata through
 * FixedHostMetadataService and converts it to a jclouds NodeMetadata with
 * FixedHostMetadataToNodeMetadata.
 */
package com.aerospike.cirya.jclouds.fixed;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.GetNodeMetadataStrategy;

@Singleton
public class FixedGetNodeMetadataStrategy implements GetNodeMetadataStrategy {
    private final FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata;
    private final FixedHostMetadataService hostMetadataService;

    @Inject
	protected FixedGetNodeMetadataStrategy(FixedHostMetadataService hostMetadataService,
             FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata) {
        this.hostMetadataService = hostMetadataService;
        this.fixedHostMetadataToNodeMetadata = fixedHostMetadataToNodeMetadata;
    }

    @Override
	public NodeMetadata getNode(String id) {
        FixedHostMetadata hostMetadata;
        try {
            // The id must be a key of the configured host map; an unknown key throws here and is
            // rethrown with the id in the message.
            hostMetadata = hostMetadataService.getHostMetadata(id);
        } catch (Exception e) {
            throw new RuntimeException("Error getting meta data for node " + id, e);
        }
        // getHostMetadata returns null instead of throwing when the metadata file can't be read or
        // parsed, so a host without metadata fails here.
        if (hostMetadata == null) {
            throw new RuntimeException("Error getting meta data for node " + id);
        }
        return this.fixedHostMetadataToNodeMetadata.apply(hostMetadata);
	}
}
