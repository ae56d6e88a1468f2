/*
 * Prints each node's current clock skew, then one line per recorded skew fault with its target,
 * interval, applied amount and start time. Node ids come from --all or from the resolved
 * arguments. Node details and skew info are fetched in two separate calls and joined by node id
 * while printing.
 */
package com.aerospike.cirya.cli.commands

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "skew-inspect",
    description = ["Inspect skew applied nodes in a cluster."],
    footer = ["", "Examples:",
        "  cirya skew-inspect [0],[1]",
        "  cirya skew-inspect -a",
    ]
)
internal class SkewInspectCommand : CommandBase() {
    @Parameters(index = "0", description = ["Comma separated node-ids/node-names/as-ids/[index]."], paramLabel = "<nodes>")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Inspect skew to all nodes in the cluster."])
    private var skewAll: Boolean = false

    override fun run() {
        if (!this.skewAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("skew-inspect needs at least one node to be specified")
            return
        }
        val nodeIdList: List<String> = if (this.skewAll) {
            this.clusterApi.nodeIds(this.clusterId)
        } else {
            this.resolveNodeIds(instanceIds!!.toSet()).toList()
        }

        val allNodes = nodeApi.nodesByIds(nodeIdList)
        val skewInfoMap = faultApi.skewInspect(nodeIdList)
        val outputFormatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME
        for ((nodeId, skewInfo) in skewInfoMap) {
            // Entries whose node id is missing from the nodesByIds result are skipped silently, so
            // a node with skew info but no node record prints nothing.
            val n = allNodes[nodeId] ?: continue
            // A null skew entry is still printed, shown as 0s with no fault lines beneath it.
            val currentSkew = skewInfo?.currentSkew ?: 0
            val skewStates = skewInfo?.faultsState ?: listOf()
            println("[${printableNodeId(n)}] ${n.name}: ${currentSkew}s")
            skewStates.forEach { state ->
                val dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(state.startTime), ZoneId.systemDefault())
                println("\ttarget-skew:${state.skewSeconds}s interval:${state.skewInterval}s applied-skew:${state.appliedSkewSeconds}s skew-applied-at:${dt.format(outputFormatter)}")
            }
        }
    }
}
