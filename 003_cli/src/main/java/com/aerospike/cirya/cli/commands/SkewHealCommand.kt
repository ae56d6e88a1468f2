/*
 * Removes applied clock skew via faultApi.skewHeal, either on every node of the current cluster
 * when --all is set or on the resolved node arguments, after the same node-presence check that
 * skew-apply uses.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "skew-heal",
    description = ["Heal skew applied nodes in a cluster."],
    footer = ["", "Examples:",
        "  cirya skew-heal [0],[1]",
        "  cirya skew-heal -a",
    ]
)
internal class SkewHealCommand : CommandBase() {
    @Parameters(index = "0", description = ["Comma separated node-ids/node-names/as-ids/[index]."], paramLabel = "<nodes>")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Heal skew to all nodes in the cluster."])
    private var skewAll: Boolean = false

    override fun run() {
        if (!this.skewAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("skew-heal needs at least one node to be specified")
            return
        }
        // --all takes precedence, so node arguments given with it are ignored; without it, the
        // emptiness check above covers the !!.
        val nodeIdList: List<String> = if (this.skewAll) {
            this.clusterApi.nodeIds(this.clusterId)
        } else {
            this.resolveNodeIds(instanceIds!!.toSet()).toList()
        }
        faultApi.skewHeal(nodeIdList)
    }
}
