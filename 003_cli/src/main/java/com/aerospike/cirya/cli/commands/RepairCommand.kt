/*
 * Repairs the main service on chosen nodes by reinstalling through the same node API call as
 * reinstall, but with a null archive, then regenerating the configuration and restarting. Cluster
 * params are copied and overlaid with command-line key=value pairs before the single request.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.NodeIdsWithParams

import picocli.CommandLine

@CommandLine.Command(
    name = "repair",
    description = ["Repair main service on nodes (reinstall using cirya configuration, regenerate service configuration and restart)."],
    footer = ["", "Examples:", "  cirya repair [0],[1]", "  cirya repair -a faketime=true clustername=dc2"]
)
class RepairCommand : CommandBase() {
    @CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."]
        , paramLabel = "nodes"
    )
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Repair main service on all nodes in the cluster."]
    )
    private var repairAll = false

    @CommandLine.Parameters(
        index = "1..*",
        description = ["Parameters to repair service",
            "format: key1=value1 key2=value2",
            "Example: cirya -c benchmark repair [3],[2] cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    private var params: Array<String> = arrayOf()


    override fun run() {
        // Without --all, at least one identifier is required; the message goes to stderr and
        // nothing is sent.
        if (!repairAll && instanceIds.isNullOrEmpty()) {
            System.err.println("repair needs at least one node to be specified")
            return
        }

        val args = mutableListOf<String>()

        if (repairAll) {
            // Under --all, index 0 holds the first key=value pair, for example faketime=true in
            // 'repair -a faketime=true clustername=dc2'.
            args.addAll(instanceIds.orEmpty())
        }

        args.addAll(params)

        val cluster = clusterApi.cluster(clusterId)
        val repairParams: MutableMap<String, Any> = cluster.params.orEmpty().toMutableMap()
        // Keys given on the command line replace the same keys from the cluster's stored params.
        repairParams += keyValuesToMap(args.toTypedArray())

        // Identifiers pass through toSet, so a repeated one is resolved only once.
        val nodeIds = if (repairAll) clusterApi.nodeIds(clusterId) else resolveNodeIds(instanceIds!!.toSet()).asIterable().toList()
        nodeApi.reinstallServiceParameterized(
            NodeIdsWithParams().nodeIds(nodeIds).params(repairParams),
            null,
            false
        )
    }
}
