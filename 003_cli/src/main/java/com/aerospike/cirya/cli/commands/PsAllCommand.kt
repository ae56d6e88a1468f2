/*
 * Lists nodes for every cluster id the cluster API returns. It prints a header for each cluster,
 * passes the listing with the grouping flag to psDo, and separates clusters with a blank line.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "psa",
    description = ["List running nodes across all clusters."],
    footer = ["", "Examples:", "  cirya psa", "  cirya psa -g"]
)
class PsAllCommand : CommandBase() {

    @CommandLine.Option(names = ["--group", "-g"], description = ["Group nodes by aerospike cluster key."])
    private var isGroupByCluster = false

    override fun run() {
        val clusterIds = clusterApi.clusterIds()
        clusterIds.forEach {
            println("Cluster: $it")
            psDo(it, isGroupByCluster)
            println()
        }
    }
}
