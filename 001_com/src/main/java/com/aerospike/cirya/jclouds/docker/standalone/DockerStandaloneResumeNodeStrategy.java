/*
 * Supplies jclouds' resume strategy for docker-standalone nodes; resumeNode never reads its id
 * argument.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.ResumeNodeStrategy;

public class DockerStandaloneResumeNodeStrategy implements ResumeNodeStrategy {

	@Override
	public NodeMetadata resumeNode(String id) {
		return (NodeMetadata) new Object();
	}

}
