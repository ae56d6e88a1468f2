/*
 * Prints, for each selected node of the current cluster, the public host and port through which
 * one node port is reached. Nodes come from the resolved positional identifiers, or from every
 * node in the cluster when --all is set or no identifiers are given. Each node's string-keyed port
 * mapping is re-keyed to integers and looked up with the requested port.
 */
package com.aerospike.cirya.cli.commands

import com.google.common.net.HostAndPort

import picocli.CommandLine

@CommandLine.Command(
    name = "port-map",
    description = ["Display public port mapping for nodes in a cluster."],
    footer = [
        "",
        "Examples:",
        "  cirya port-map [0],[1] -p 3000",
        "  cirya port-map -a -p 8080"]
)
class PortMapCommand : CommandBase() {
    @CommandLine.Parameters(
        index = "0..*",
        description = ["Comma separated node-ids/node-names/as-ids/[indices]."]
        , paramLabel = "nodes"
    )
    private var instanceIds: List<String>? = null

    @CommandLine.Option(names = ["--all", "-a"], description = ["Display port mapping for all nodes in the cluster."])
    private var inspectAll = false

    @CommandLine.Option(
        names = ["--port", "-p"],
        description = ["The node port to find mapping for."]
        , required = true, showDefaultValue = CommandLine.Help.Visibility.NEVER
    )
    private var port: Int = 0

    override fun run() {
        // The --all flag takes precedence over any identifiers given.
        val nodesToInspect = if(!inspectAll){
            if(!instanceIds.isNullOrEmpty()){
                nodeApi.nodesByIds(resolveNodeIds(instanceIds ?: listOf()).asIterable().toList()).values
            } else clusterApi.nodes(clusterId)
        } else  clusterApi.nodes(clusterId)

        nodesToInspect.forEach {
            println("[${printableNodeId(it)}] ${it.name}")
            print("\t")
            // Keys are parsed with toInt, so a non-numeric key throws NumberFormatException.
            val portMapping = it.portMapping.mapKeys { key -> key.key.toInt() }
            val host = it.publicAddresses.firstOrNull() ?: "localhost"
            // Example: with -p 3000 and a mapping entry for 3000, the mapped host and port are
            // printed; without one, the first public address (or localhost) is paired with 3000
            // itself.
            if(portMapping.containsKey(port)){
                println(HostAndPort.fromParts((portMapping[port] ?: error("")).host, (portMapping[port] ?: error("")).port))
            } else {
                println(HostAndPort.fromParts(host, port))
            }
        }
    }
}
