/*
 * Stops the main service either cluster-wide when --all is set or on the resolved node arguments,
 * after rejecting a call that gives neither.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "stop",
    description = ["Stop main service on nodes."],
    footer = ["", "Examples:",
        "  cirya stop [0],[1]",
        "  cirya stop -a",
    ]
)
internal class StopCommand : CommandBase() {
    @Parameters(index = "0..*", description = ["Comma separated node-ids/node-names/as-ids/[indices]."], paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Stop main service on all nodes in the cluster."])
    private var stopAll: Boolean = false

    override fun run() {
        if (!stopAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("stop needs at least one node to be specified")
            return
        }
        // With --all the cluster-level call is used and any listed nodes are ignored; otherwise
        // toSet drops duplicates before the ids are resolved.
        if (stopAll) {
            this.clusterApi.stopService(this.clusterId)
        } else {
            this.nodeApi.stopService(this.resolveNodeIds(instanceIds!!.toSet()).toList())
        }
    }
}
