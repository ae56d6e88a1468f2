/*
 * Destroys a node by clearing the host metadata stored under the given id, then returns a
 * NodeMetadata that carries only that id and TERMINATED status. Any failure from the metadata
 * service is rethrown as a RuntimeException.
 */
package com.aerospike.cirya.jclouds.fixed;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.compute.strategy.DestroyNodeStrategy;

@Singleton
public class FixedDestroyNodeStrategy implements DestroyNodeStrategy {


	private final FixedHostMetadataService metadataService;

	@Inject
	public FixedDestroyNodeStrategy(FixedHostMetadataService metadataService) {
		this.metadataService = metadataService;
	}

	@Override
	public NodeMetadata destroyNode(String id) {
		try {
			metadataService.clearHostMetaData(id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		NodeMetadataBuilder builder = new NodeMetadataBuilder();
		builder.id(id);
		builder.status(NodeMetadata.Status.TERMINATED);
		return builder.build();
	}
}
