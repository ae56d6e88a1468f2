/*
 * Clears persisted configuration parameters on chosen nodes of the current cluster through a
 * single node API call. It targets every cluster node when --all is set, and the resolved
 * positional identifiers otherwise.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "reset-params",
    description = [
        "Reset persisted config parameters for the cluster\n" +
                "     * configured parameters from cirya configuration file."
    ],
    footer = ["", "Examples:", "  cirya reset-params [0],[1]", "  cirya reset-params -a"]
)
class ResetConfigParamsCommand : CommandBase() {

    @CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."]
        , paramLabel = "nodes"
    )
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Reconfigure config parameters on all nodes in the cluster."]
    )
    private var resetAll = false

    override fun run() {
        // Without --all and without identifiers, the command prints to stderr and returns before
        // any API call.
        if (!resetAll && instanceIds.isNullOrEmpty()) {
            System.err.println("reset params needs at least one node to be specified")
            return
        }

        val args = mutableListOf<String>()

        if (resetAll) {
            args.addAll(instanceIds.orEmpty())
        }

        // Repeated identifiers collapse through toSet before resolution.
        val nodeIds = if (resetAll) clusterApi.nodeIds(clusterId) else resolveNodeIds(instanceIds!!.toSet()).asIterable().toList()
        nodeApi.resetConfigParams(nodeIds)
    }
}
