/*
 * Starts the main service with key=value parameters layered over the cluster's stored params. With
 * --all it calls the cluster-wide start. Otherwise the resolved node ids and the merged parameters
 * are sent together in one NodeIdsWithParams request.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.NodeIdsWithParams

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "start",
    description = ["Start main service on nodes."],
    footer = ["", "Examples:",
        "  cirya start [0],[1]",
        "  cirya start -a faketime=true clustername=dc2",
    ]
)
internal class StartCommand : CommandBase() {
    @Parameters(index = "0", description = ["Comma separated node-ids/node-names/as-ids/[indices]."], paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Start main service on all nodes in the cluster."])
    private var startAll: Boolean = false

    @Parameters(
        index = "1..*", description = ["Parameters to start service",
            "format: key1=value1 key2=value2",
            "Example: cirya -c benchmark start [3],[2] cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    /**
     * Positional values after the first one; with --all they follow the value captured in
     * instanceIds.
     */
    private var params: Array<String> = arrayOf()

    override fun run() {
        if (!this.startAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("start needs at least one node to be specified")
            return
        }
        val args = mutableListOf<String>()
        // With --all no nodes are given, so the first positional argument is a parameter too
        if (this.startAll) {
            args.addAll(instanceIds.orEmpty())
        }
        args.addAll(params)
        val currentClusterInfo = clusterApi.cluster(clusterId)
        // The cluster's params are copied into a mutable map first, so command-line values
        // overwrite them key by key. For example, stored clustername=dc1 plus the argument
        // clustername=dc2 sends clustername=dc2, while keys set only on the cluster are kept.
        val arguments: MutableMap<String, Any> = currentClusterInfo.params?.toMutableMap() ?: mutableMapOf()
        arguments.putAll(keyValuesToMap(args.toTypedArray()))
        if (this.startAll) {
            this.clusterApi.startService(this.clusterId, arguments)
        } else {
            this.nodeApi.startServiceParameterized(
                NodeIdsWithParams().nodeIds(this.resolveNodeIds(instanceIds!!.toSet()).toList()).params(arguments)
            )
        }
    }
}
