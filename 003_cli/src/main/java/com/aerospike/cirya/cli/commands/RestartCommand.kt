/*
 * Restarts the main service on chosen nodes of the current cluster, or on all of them with --all,
 * using start parameters built from the cluster's stored params with command-line key=value pairs
 * laid over them. run first checks that some node selection exists, then gathers the key=value
 * arguments, fetches the cluster config for its params, merges, and finally makes either one
 * cluster-wide restart call or one per-node call with resolved node ids.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.NodeIdsWithParams
import picocli.CommandLine

@CommandLine.Command(
    name = "restart",
    description = ["Restart main service on nodes."],
    footer = ["", "Examples:", "  cirya restart [0],[1]", "  cirya restart -a faketime=true clustername=dc2"]
)
class RestartCommand : CommandBase() {
    // Node resolution
    @CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
        paramLabel = "nodes"
    )
    /**
     * Holds only the positional argument at index 0, so several nodes must be passed comma-joined
     * in that one argument.
     */
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Restart main service on all nodes in the cluster."]
    )
    private var restartAll = false

    // Parameters
    @CommandLine.Parameters(
        index = "1..*",
        description = ["Parameters to start service",
            "format: key1=value1 key2=value2",
            "Example: cirya -c benchmark restart [0][3] cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    /**
     * Receives every positional argument from index 1 on, each expected in key=value form.
     */
    private var params = arrayOf<String>()

    /**
     * Restarts main service on the specified nodes (or all nodes) with the cluster parameters
     * overridden by the parameters provided.
     */
    override fun run() {
        if (!restartAll) {
            // Null and empty are treated alike: without --all at least one node is required,
            // otherwise an error is printed and no server call is made.
            if ((instanceIds ?: listOf()).isEmpty()) {
                System.err.println("restart needs at least one node to be specified")
                return
            }
        }
        val args = ArrayList<String>()
        // With --all the first positional argument is a start parameter, not a node.
        if (restartAll) {
            args.addAll(instanceIds ?: listOf())
        }
        args.addAll(params)
        val config = clusterApi.cluster(clusterId)
        // Starting from the stored params (empty when absent) means command-line keys replace
        // matching stored keys and all other stored keys are kept, e.g. stored {cluster=dc1,
        // faketime=false} plus "faketime=true" gives {cluster=dc1, faketime=true}.
        val startParams: MutableMap<String, Any> = (config.params ?: mapOf()).toMutableMap()
        startParams.putAll(keyValuesToMap(args.toTypedArray()))
        if (restartAll) {
            clusterApi.restartService(clusterId, false, startParams)
        } else {
            // Repeated node entries collapse through toSet before resolveNodeIds turns them into
            // the node ids sent with the merged params.
            nodeApi.restartServiceParameterized(
                NodeIdsWithParams().nodeIds(resolveNodeIds(instanceIds!!.toSet()).toList())
                    .params(startParams), false
            )
        }
    }
}
