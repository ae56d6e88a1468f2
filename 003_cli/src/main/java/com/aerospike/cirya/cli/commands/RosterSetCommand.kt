/*
 * Sets the roster of one namespace to chosen nodes of the current cluster, or to every node of it
 * with --all, through a single rosterSet call.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "roster-set",
    description = ["Set roster for a namespace."],
    footer = ["", "Examples:", "  cirya roster-set [0],[1] -n userId", "  cirya roster-set -a -n sessions"]
)
class RosterSetCommand : CommandBase() {

    // Node resolution
    @CommandLine.Parameters(
        index = "0..*",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
        paramLabel = "nodes"
    )
    /**
     * Collects all positional arguments; not read at all when --all is set.
     */
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Use all nodes in the cluster as the roster."]
    )
    private var rosterAll = false

    @CommandLine.Option(
        names = ["--namespace", "-n"],
        description = ["The namespace to set the roster on."],
        required = true
    )
    private var namespace: String? = null


    /**
     * Set roster for a namespace on the specified nodes.
     */
    override fun run() {
        if (!rosterAll) {
            if ((instanceIds ?: listOf()).isEmpty()) {
                System.err.println("roster-set needs at least one node to be specified")
                return
            }
        }
        val roster = if (rosterAll)
            // With --all the roster is the cluster's full node id list, taken as is without
            // resolution.
            clusterApi.nodeIds(clusterId)
        else
            resolveNodeIds(instanceIds!!.toSet()).toList()
        // namespace is non-null here because picocli rejects the command before run when the
        // required option is missing.
        aerospikeApi.rosterSet(clusterId, namespace!!, roster)
    }
}
