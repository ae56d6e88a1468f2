/*
 * Heals network partitions in the current cluster by passing networkPartitionHeal a full split,
 * where each node id sits in its own one-element group. For example, ids a, b and c become [[a],
 * [b], [c]].
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command

/**
 * Picocli command for healing network partitions.
 */
@Command(
        name = "partition-heal",
        description = ["Heal Network partitions in a cluster. Requires iptables on the containers."],
        footer = [
            "",
            "Examples:",
            "  cirya partition-heal"]
)
class PartitionHealCommand : CommandBase() {

    override fun run() {
        val nodeIds = clusterApi.nodeIds(clusterId)
        val fullSplit = nodeIds.map { listOf(it) }
        faultApi.networkPartitionHeal(fullSplit)
    }
}
