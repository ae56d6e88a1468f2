/*
 * Aborts the main service either across the whole cluster through clusterApi or on the nodes named
 * in the positional argument through nodeApi. When neither --all nor any node is given, it prints
 * an error and returns without calling either API.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(name = "abort", description = ["Abort main service on nodes."],
    footer = ["", "Examples:", "\tcirya abort [0],[1]", "\tcirya abort -a"]
)
class AbortCommand : CommandBase() {
    @Parameters(index = "0", description = ["Comma separated node-ids/node-names/as-ids/[indices]."], paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Abort main service on all nodes in the cluster."])
    var abortAll = false

    override fun run() {
        if (!this.abortAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("abort needs at least one node to be specified")
            return
        }
        if (this.abortAll) {
            clusterApi.abortService(clusterId)
        } else {
            // The guard above makes the list non-null here; toSet drops repeated entries before
            // resolveNodeIds is called.
            nodeApi.abortService(resolveNodeIds(this.instanceIds!!.toSet()).toList())
        }
    }
}
