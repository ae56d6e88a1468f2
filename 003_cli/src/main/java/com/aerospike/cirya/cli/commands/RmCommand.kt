/*
 * Removes chosen nodes of the current cluster, or every node of it with --all, after requiring
 * that a node selection was given.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "rm",
    description = ["Remove/terminate nodes in a cluster."],
    footer = ["", "Examples:", "  cirya rm [0],[1]", "  cirya rm -a"]
)
class RmCommand : CommandBase() {
    // Node resolution
    @CommandLine.Parameters(
        index = "0..*",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
        paramLabel = "nodes"
    )
    /**
     * Collects all positional arguments; null when none are given, which the check in run treats
     * like an empty list.
     */
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Remove/terminate all nodes in the cluster."]
    )
    private var rmAll = false

    override fun run() {
        if (!rmAll) {
            if ((instanceIds ?: listOf()).isEmpty()) {
                System.err.println("rm needs at least one node to be specified")
                return
            }
        }
        if (rmAll) {
            clusterApi.destroyNodes(clusterId)
        } else {
            // Duplicate entries collapse through toSet before being resolved to node ids and
            // destroyed in a single call.
            nodeApi.destroyNodes(resolveNodeIds(instanceIds!!.toSet()).toList())
        }
    }
}
