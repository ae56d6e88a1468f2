/*
 * Supplies jclouds' reboot strategy for docker-standalone nodes; rebootNode never reads its id
 * argument.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.RebootNodeStrategy;

public class DockerStandaloneRebootNodeStrategy implements RebootNodeStrategy {

	@Override
	public NodeMetadata rebootNode(String id) {
		return (NodeMetadata) new Object();
	}

}
