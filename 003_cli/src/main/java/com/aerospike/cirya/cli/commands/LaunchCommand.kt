/*
 * Launches a given number of nodes in the current cluster and prints each new node's name on its
 * own line. Launch parameters start from the cluster's stored params, are overlaid with key=value
 * pairs from the command line, and are then passed to launchParameterized.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Parameters

/**
 * Picocli command for launching new nodes.
 */
@Command(
        name = "launch",
        description = ["Launch and start main service on nodes."],
        footer = [
            "",
            "Examples:",
            "  cirya launch 2",
            "  cirya launch 2 faketime=true"
        ]
)
class LaunchCommand : CommandBase() {

    @Parameters(
            index = "0",
            description = ["Number of nodes to launch."])
    private var count: Int = 1

    @Parameters(
            index = "1..*",
            description = [
                "Parameters to start service",
                "format: \"key1=value1 key2=value2\"",
                "Example: cirya launch 3 cluster=dc1 args=\"-w RU,50 -S 1 -k 10000\""]
    )
    private var params: Array<String> = emptyArray()

    override fun run() {
        // The stored params are copied into a mutable map so command-line pairs can override them.
        // A cluster with null params starts from an empty map.
        val launchParams = (clusterApi.cluster(clusterId).params ?: emptyMap()).toMutableMap()
        // putAll replaces clashing keys. For example, stored faketime=false plus the argument
        // faketime=true launches with faketime=true.
        launchParams.putAll(keyValuesToMap(params))
        val nodes = clusterApi.launchParameterized(clusterId, count, launchParams)
        for (node in nodes) {
            val name: String = node.name
            println(name)
        }
    }
}
