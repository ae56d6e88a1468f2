/*
 * Maps each node to a new single-entry map whose "clusteringProtocol" key holds the paxos version
 * fixed at construction; the node itself is not read, so all nodes get the same value.
 */
package com.aerospike.cirya.aerospike.conf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jclouds.compute.domain.NodeMetadata;

public class ClusteringConfigProvider implements Function<NodeMetadata, Map<String, Object>> {

  private final String paxosVersion;

  @Override
  public Map<String, Object> apply(NodeMetadata nmd) {
    Map<String, Object> config = new HashMap<>();
    config.put("clusteringProtocol", paxosVersion);
    return config;
  }

  public ClusteringConfigProvider(String paxosVersion) {
    this.paxosVersion = paxosVersion;
  }
}
