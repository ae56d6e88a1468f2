/*
 * Reinstalls the main service on chosen nodes from a new archive, then regenerates the
 * configuration and restarts, through the node API. The archive option is normalized first. The
 * cluster's stored params are then overlaid with command-line key=value pairs and sent in one
 * request with the node ids and the archive location.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.NodeIdsWithParams

import java.io.File

import picocli.CommandLine

@CommandLine.Command(
    name = "reinstall",
    description = ["Reinstall main service on nodes (regenerate service configuration and restart)."],
    footer = ["",
        "Examples:",
        "  cirya reinstall [0],[1] -b aerospike-server.deb",
        "  cirya reinstall -a -b aerospike-server.deb faketime=true clustername=dc2"]
)
class ReinstallCommand : CommandBase() {
    @CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."]
        , paramLabel = "nodes"
    )
    private var instanceIds: List<String>? = null

    @CommandLine.Option(
        names = ["--all", "-a"],
        description = ["Reinstall main service on all nodes in the cluster."]
    )
    private var reinstallAll = false

    @CommandLine.Option(
        names = ["--archive", "-b"],
        description = ["New binary/archive path."]
        , required = true
    )
    private var archivePath: String? = null

    @CommandLine.Parameters(
        index = "1..*",
        description = ["Parameters to reinstall service",
            "format: key1=value1 key2=value2",
            "Example: cirya -c benchmark reinstall [3],[2] cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    private var params: Array<String> = arrayOf()


    override fun run() {
        if (!reinstallAll && instanceIds.isNullOrEmpty()) {
            System.err.println("reinstall needs at least one node to be specified")
            return
        }
        // http, https and ftp locations pass through untouched; anything else is treated as a
        // local file and replaced by the absolute path of the file resolveFile returns.
        archivePath = archivePath?.let { path ->
            when {
                path.startsWith("http://") -> path
                path.startsWith("ftp://") -> path
                path.startsWith("https://") -> path
                else -> {
                    resolveFile(File(path)).absolutePath
                }
            }
        }

        val args = mutableListOf<String>()

        // With --all, the first positional argument holds a key=value pair rather than nodes, so
        // it joins the parameters.
        if (reinstallAll) {
            args.addAll(instanceIds.orEmpty())
        }

        args.addAll(params)

        val cluster = clusterApi.cluster(clusterId)
        val reinstallParams: MutableMap<String, Any> = cluster.params.orEmpty().toMutableMap()
        // Command-line values override cluster params that share the same key.
        reinstallParams += keyValuesToMap(args.toTypedArray())

        // --all takes every node id in the cluster; otherwise repeated identifiers collapse
        // through toSet before they are resolved.
        val nodeIds = if (reinstallAll) clusterApi.nodeIds(clusterId) else resolveNodeIds(instanceIds!!.toSet()).asIterable().toList()
        nodeApi.reinstallServiceParameterized(
            NodeIdsWithParams().nodeIds(nodeIds).params(reinstallParams),
            archivePath,
            false
        )
    }
}
