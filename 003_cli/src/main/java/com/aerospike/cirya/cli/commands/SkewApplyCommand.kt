/*
 * Applies clock skew through faultApi, either to every node of the current cluster or to nodes
 * picked on the command line. run first rejects a call that gives neither --all nor a node
 * argument. It then builds the target node-id list and forwards the skew, interval and uniform
 * flag unchanged in a single call.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Help
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "skew-apply",
    description = ["Apply skew to nodes in a cluster."],
    footer = ["", "Examples:",
        "  cirya skew-apply [0],[1] -s 125",
        "  cirya skew-apply -a -s 25 -i 60",
        "  cirya skew-apply -a -s 25 -i 60 -u",
    ]
)
internal class SkewApplyCommand : CommandBase() {
    @Parameters(index = "0", description = ["Comma separated node-ids/node-names/as-ids/[index]."], paramLabel = "<nodes>")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Apply skew to all nodes in the cluster."])
    private var skewAll: Boolean = false

    @Option(names = ["--uniform", "-u"], description = ["Apply the same skew value to all input nodes."], showDefaultValue = Help.Visibility.ALWAYS)
    private var uniform: Boolean = false

    @Option(names = ["--skew", "-s"], description = ["Skew in seconds."], showDefaultValue = Help.Visibility.ALWAYS, required = true)
    private var skew: Int = 0

    @Option(names = ["--interval", "-i"], description = ["Interval in seconds over which to apply the skew."], showDefaultValue = Help.Visibility.ALWAYS, required = false)
    private var interval: Int = 0

    override fun run() {
        // Without --all a node argument is required; this check only prints to stderr and returns,
        // so faultApi is never called.
        if (!this.skewAll && instanceIds.orEmpty().isEmpty()) {
            System.err.println("skew-apply needs at least one node to be specified")
            return
        }
        // --all takes precedence over node arguments: when both are given, the listed nodes are
        // ignored and every node id of clusterId is used.
        val nodeIdList: List<String> = if (this.skewAll) {
            this.clusterApi.nodeIds(this.clusterId)
        } else {
            // toSet drops repeated entries before they are resolved, and the !! holds because the
            // check above guarantees a non-empty list when --all is off.
            this.resolveNodeIds(instanceIds!!.toSet()).toList()
        }
        faultApi.skewApply(nodeIdList, skew, interval, uniform)
    }
}
