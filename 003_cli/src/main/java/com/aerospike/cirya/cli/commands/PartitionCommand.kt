/*
 * Splits the current cluster's nodes into network partitions, following a ':'-separated ratio or
 * the keyword 'full', then prints which nodes landed in each partition. run passes every node id,
 * the spec and the randomize flag to faultApi.networkPartition, which returns groups of node ids.
 * Those ids are mapped back to the loaded nodes and printed under one shared header, with
 * application ids and service status.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Help.Visibility.ALWAYS
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Picocli command for creating network partitions.
 */
@Command(
        name = "partition",
        description = ["Network partition nodes in a cluster. Requires iptables on the containers."],
        footer = [
            "",
            "Examples:",
            "  cirya partition 1:1:1",
            "  cirya partition 50:50",
            "  cirya partition full"]
)
class PartitionCommand : CommandBase() {

    @Option(names = ["--randomize", "-r"],
            description = ["Randomize splits if set else split cluster members by node start times."],
            showDefaultValue = ALWAYS)
    /**
     * When false, the help text says members are split by node start time rather than at random.
     */
    private var randomize = false

    @Parameters(
            index = "0",
            description = [
                "Describes the partition as a ':' separated list of numbers.",
                "  1:1:2 partition the nodes into three partitions with 1/4, 1/4 and 1/2 nodes.",
                "  50:50 partitions the nodes into 2 partitions with 1/2 1/2 nodes.",
                "  Special keyword 'full' partitions nodes such that each node is split away."])
    /**
     * The spec is passed through unparsed. For example, '1:1:2' over eight nodes is described as
     * groups of 2, 2 and 4 nodes.
     */
    private var partitionSpec: String? = null

    override fun run() {
        val nodes = clusterApi.nodes(clusterId)
        // Indexing by id lets both the returned partition groups and the status map be turned back
        // into node objects.
        val nodeIdMap = nodes.associateBy { it.id }
        val partition = faultApi.networkPartition(nodeIdMap.keys.toList(), partitionSpec, randomize)
        // The !! lookup requires every id in the status map to be a node of this cluster.
        val serviceStatus = nodeApi.serviceStatus(nodes.map { it.id }).mapKeys { nodeIdMap[it.key]!! }
        val appIds = getApplicationIds(nodes)
        printNodesHeader()
        // Output numbers partitions from 1, so index 0 prints as 'Partition 1'.
        partition.forEachIndexed { idx, ids ->
            println("Partition ${idx + 1}")
            // The !! lookup requires every id in a partition group to be one of the nodes loaded
            // above.
            printNodes(ids.map { nodeIdMap[it]!! }, appIds, serviceStatus)
            println()
        }
    }
}
