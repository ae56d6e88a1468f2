/*
 * Breaks network links from a set of source nodes to a set of destination nodes. Each option list
 * is resolved to node ids by resolveNodeIds, and the two id lists go to faultApi.linksBreak. Both
 * options are required, so picocli rejects the command before run if either is missing.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * Picocli command for breaking communication links between specified nodes.
 */
@Command(
        name = "link-break",
        description = ["Break links between nodes."],
        footer = [
            "",
            "Examples:",
            "  # Break links between two nodes in a cluster.",
            "  cirya link-break -s [0] -d [1]",
            "  # Break links between one node and all other nodes in a cluster.",
            "  cirya link-break -s [0] -d all",
            "  # Break links between two clusters.",
            "  cirya link-break -s dc1:all -d dc2:all",
            "  # Break links between one node and all other nodes in another cluster.",
            "  cirya link-break -s [0] -d dc2:all"]
)
class LinkBreakCommand : CommandBase() {

    @Option(
            names = ["-s", "--src"],
            description = [
                "Comma separated node-ids/node-names/as-ids/[indices].",
                "Use 'all' for all nodes in selected cluster.",
                "Use '<cluster-name>:all' for all nodes in a specific cluster"],
            required = true)
    /**
     * Picocli fills this from -s. The empty default is only a placeholder, because the option must
     * be given.
     */
    private var srcIds: List<String> = ArrayList()

    @Option(
            names = ["-d", "--dest"],
            description = [
                "Comma separated node-ids/node-names/as-ids/[indices].",
                "Use 'all' for all nodes in selected cluster.",
                "Use '<cluster-name>:all' for all nodes in a specific cluster"],
            required = true)
    private var destIds: List<String> = ArrayList()

    override fun run() {
        // Sources and destinations are resolved separately, so each side may select a different
        // cluster, as in the 'dc1:all' to 'dc2:all' example.
        val resolvedSrcIds = resolveNodeIds(srcIds)
        val resolvedDestIds = resolveNodeIds(destIds)
        // The first list is the source side and the second the destination side, matching -s and
        // -d.
        faultApi.linksBreak(resolvedSrcIds.toList(), resolvedDestIds.toList())
    }
}
