/*
 * Destroys the nodes of every cluster the server reports, making one destroy call per cluster id
 * in parallel.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "rma",
    description = ["Remove/terminate all nodes across all clusters."],
    footer = ["", "Examples:", "  cirya rma"]
)
class RmAllCommand : CommandBase() {

    override fun run() {
        clusterApi.clusterIds().parallelStream().forEach { clusterApi.destroyNodes(it) }
    }
}
