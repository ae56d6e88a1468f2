/*
 * Unblocks one inbound TCP port on chosen nodes, or on every node of the current cluster when
 * --all is set or no node is named. Node arguments are resolved to ids by resolveNodeIds and
 * handed with the port to faultApi.healInboundTcpPort.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Picocli command to heal (unblock) a tcp port on selected nodes.
 */
@Command(
        name = "port-heal",
        description = ["Heal an inbound port on nodes. Needs iptables to be installed on the nodes."],
        footer = [
            "",
            "Examples:",
            "  cirya port-heal [0],[1] -p 3000",
            "  cirya port-heal -a -p 8080"]
)
class PortHealCommand : CommandBase() {

    @Parameters(
            index = "0..*",
            description = ["Comma separated node-ids/node-names/as-ids/[indices]."],
            paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(
            names = ["--all", "-a"],
            description = ["Heal port on all nodes in the cluster."])
    private var healAll = false

    @Option(
            names = ["--port", "-p"],
            description = ["The port to heal."],
            required = true)
    /**
     * The option is required, so picocli replaces the 0 default with the value of -p before run.
     */
    private var port = 0

    override fun run() {
        // A missing or empty node list falls back to the whole cluster, so leaving out node
        // arguments heals the port everywhere.
        val nodeIds = if (healAll || instanceIds.isNullOrEmpty()) {
            clusterApi.nodeIds(clusterId)
        } else {
            instanceIds?.let { resolveNodeIds(it).toList() } ?: emptyList()
        }
        // One port is healed on every selected node in a single call.
        faultApi.healInboundTcpPort(nodeIds, port)
    }
}
