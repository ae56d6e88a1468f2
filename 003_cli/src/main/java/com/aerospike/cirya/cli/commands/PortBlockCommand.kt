/*
 * Blocks one inbound TCP port on chosen nodes, or on every node of the current cluster when --all
 * is set or no node is named. Node arguments are resolved to ids by resolveNodeIds and handed with
 * the port to faultApi.blockInboundTcpPort.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Picocli command to block a tcp port on selected nodes.
 */
@Command(
        name = "port-block",
        description = ["Block an inbound port on nodes. Needs iptables to be installed on the nodes."],
        footer = [
            "",
            "Examples:",
            "  cirya port-block [0],[1] -p 3000",
            "  cirya port-block -a -p 8080"]
)
class PortBlockCommand : CommandBase() {

    @Parameters(
            index = "0..*",
            description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
            paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(
            names = ["--all", "-a"],
            description = ["Block port on all nodes in the cluster."])
    private var blockAll = false

    @Option(
            names = ["--port", "-p"],
            description = ["The port to block."],
            required = true)
    /**
     * The option is required, so picocli replaces the 0 default with the value of -p before run.
     */
    private var port = 0

    override fun run() {
        // A missing or empty node list falls back to the whole cluster, so leaving out node
        // arguments blocks the port everywhere.
        val nodeIds = if (blockAll || instanceIds.isNullOrEmpty()) {
            clusterApi.nodeIds(clusterId)
        } else {
            instanceIds?.let { resolveNodeIds(it).toList() } ?: emptyList()
        }
        // One port is applied to every selected node in a single call.
        faultApi.blockInboundTcpPort(nodeIds, port)
    }
}
