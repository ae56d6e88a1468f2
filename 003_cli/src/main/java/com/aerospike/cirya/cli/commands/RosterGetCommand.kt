/*
 * Prints the roster output of one namespace for each node, labelling each block with the node's
 * id, name and aerospike node id.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "roster-get",
    description = ["Get roster for a namespace."],
    footer = ["", "Examples:", "  cirya roster-get -n userId", "  cirya roster-get -n sessions"]
)
class RosterGetCommand : CommandBase() {
    @CommandLine.Option(
        names = ["--namespace", "-n"],
        description = ["The namespace."],
        required = true
    )
    private var namespace: String? = null

    override fun run() {
        val nodes = clusterApi.nodes(clusterId)
        val idNodeMap = nodes.associateBy { it.id }
        // Both lookups pass 500 as their last argument; an id missing from the node map prints its
        // name as "null", and a missing aerospike id prints as N/A.
        val idToAsId = aerospikeApi.aerospikeNodeIds(idNodeMap.keys.toList(), 500)
        val idRoster = aerospikeApi.rosterGet(clusterId, namespace!!, 500)
        idRoster.forEach { id, output ->
            val node = idNodeMap[id]
            println("[$id] ${node?.name}: ${idToAsId[id] ?: "N/A"}")
            println(output)
        }
    }
}
