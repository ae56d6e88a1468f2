/*
 * Lists only the current cluster's nodes by passing its id and the --group flag to psDo, the same
 * routine the all-clusters listing calls for each cluster.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "ps",
    description = ["List running nodes in the cluster."],
    footer = ["", "Examples:", "  cirya ps", "  cirya ps -g"]
)
class PsCommand : CommandBase() {

    @CommandLine.Option(names = ["--group", "-g"], description = ["Group nodes by aerospike cluster key."])
    private var isGroupByCluster = false

    override fun run() {
        psDo(clusterId, isGroupByCluster)
    }
}
