/*
 * Supplies jclouds' suspend strategy for docker-standalone nodes; suspendNode never reads the id
 * it is given.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.SuspendNodeStrategy;

public class DockerStandaloneSuspendNodeStrategy implements SuspendNodeStrategy {

	@Override
	public NodeMetadata suspendNode(String id) {
		return (NodeMetadata) new Object();
	}

}
