/*
 * Regenerates the service configuration and restarts the main service on chosen nodes through the
 * node API. The run step first checks that a target was given. It then builds a parameter map from
 * the cluster's stored params, overlays command-line key=value pairs, and sends the node ids and
 * the map in one request.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.NodeIdsWithParams

import picocli.CommandLine

@CommandLine.Command(
    name = "reconfigure",
    description = ["Reconfigure main service on nodes (regenerate service configuration and restart)."],
    footer = ["", "Examples:", "  cirya reconfigure [0],[1]", "  cirya reconfigure -a faketime=true clustername=dc2"]
)
class ReconfigureCommand : CommandBase() {
    @CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."]
        , paramLabel = "nodes"
    )
    /**
     * Filled from the first positional argument only; later positionals go to params.
     */
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Reconfigure main service on all nodes in the cluster."]
    )
    private var reconfigureAll = false

    @CommandLine.Parameters(
        index = "1..*",
        description = ["Parameters to reconfigure service",
            "format: key1=value1 key2=value2",
            "Example: cirya -c benchmark reconfigure [3],[2] cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    private var params: Array<String> = arrayOf()


    override fun run() {
        if (!reconfigureAll && instanceIds.isNullOrEmpty()) {
            System.err.println("reconfigure needs at least one node to be specified")
            return
        }

        val args = mutableListOf<String>()

        // With --all the first positional is a parameter, not a node list: in 'reconfigure -a
        // faketime=true clustername=dc2', faketime=true lands in instanceIds and is merged like
        // the rest.
        if (reconfigureAll) {
            args.addAll(instanceIds.orEmpty())
        }

        args.addAll(params)

        val cluster = clusterApi.cluster(clusterId)
        val reconfigureParams: MutableMap<String, Any> = cluster.params.orEmpty().toMutableMap()
        // Plus-assign replaces the cluster's value for any key also given on the command line.
        reconfigureParams += keyValuesToMap(args.toTypedArray())
        val nodeIds = if (reconfigureAll) clusterApi.nodeIds(clusterId) else resolveNodeIds(instanceIds!!.toSet()).asIterable().toList()

        nodeApi.reconfigureServiceParameterized(
            NodeIdsWithParams().nodeIds(nodeIds).params(reconfigureParams), false
        )
    }
}
