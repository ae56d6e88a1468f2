/*
 * Prints a multiline description of chosen nodes, or of every node in the current cluster when
 * --all is set or no node is named. run loads the nodes and indexes them by id. It then fetches
 * their application ids and service status and hands all three to printNodesMultiline.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Picocli command for inspecting details about selected nodes in the cluster.
 */
@Command(
        name = "inspect",
        description = ["Inspect nodes in a cluster."],
        footer = [
            "",
            "Examples:",
            "  cirya inspect [0],[1]",
            "  cirya inspect -a"]
)
class InspectCommand : CommandBase() {

    @Parameters(
            index = "0..*",
            description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
            paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(
            names = ["--all", "-a"],
            description = ["Inspect all nodes in the cluster."])
    private var inspectAll = false

    override fun run() {
        // A missing or empty node list falls back to the whole cluster, so plain 'cirya inspect'
        // acts like 'cirya inspect -a'.
        val nodes = if (inspectAll || instanceIds.isNullOrEmpty()) {
            clusterApi.nodes(clusterId)
        } else {
            nodeApi.nodesByIds(instanceIds?.let { resolveNodeIds(it).toList() } ?: emptyList()).values
        }
        val nodeIdToNodeMap = nodes.associateBy { it.id }
        val appIds = getApplicationIds(nodes)
        // serviceStatus is keyed by node id, and its keys are swapped for the loaded node objects.
        // The !! lookup requires every returned id to be one of the nodes loaded above.
        val serviceStatus = nodeApi.serviceStatus(nodes.map { it.id }).mapKeys { nodeIdToNodeMap[it.key]!! }
        printNodesMultiline(nodes, appIds, serviceStatus)
    }
}
