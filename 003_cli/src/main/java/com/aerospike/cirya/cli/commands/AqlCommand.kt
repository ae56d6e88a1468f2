/*
 * Builds and prints an aql command line for one node's public client endpoint, but does not run
 * it. The node argument is resolved with resolveNodeIds and looked up with nodeApi. The endpoint
 * for AEROSPIKE_CLIENT_PORT supplies the -h and -p values. Each remaining argument is then escaped
 * and quoted on its own and appended in order.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import picocli.CommandLine.Help.Visibility

@Command(name = "aql", description = ["Run aql."],
    footer = ["", "Examples:", "  cirya aql # run aql on the first node", "  cirya aql [p]  # [p] special index for principal", "  cirya aql multicast-aks1"])
class AqlCommand : CommandBase() {
    @Parameters(index = "0", arity = "0..*", description = ["node-id/node-name/as-id/[index]"], showDefaultValue = Visibility.ALWAYS)
    private var nodeId = "[0]"

    @Parameters(index = "1..*", description = ["Arguments to aql."])
    private var aqlArgs: List<String>? = null

    override fun run() {
        val resolvedNodes = resolveNodeIds(setOf(this.nodeId))
        // Exits with status 1 when resolution yields nothing, so the first() call below always has
        // an element.
        if (resolvedNodes.firstOrNull() == null) {
            System.err.println("aql needs at least one node running asd")
            System.exit(1)
        }

        val node = nodeApi.node(resolvedNodes.first())
        val endpoint = nodeApi.publicEndpointForNode(
            node.id,
            AEROSPIKE_CLIENT_PORT
        )
        val sb = StringBuilder()
        for (s in this.aqlArgs.orEmpty()) {
            sb.append(' ')
            val sanitizedS = s.replace("([^\\\\])\\|".toRegex(), "$1\\\\|") // escape unescaped pipes with another backslash
            // Any whitespace anywhere causes quoting, so the single argument select * from test is
            // printed as "select * from test". The leading space added per argument is removed by
            // trim in the final line.
            val needsQuotes = sanitizedS.matches(".*\\s.*".toRegex())
            if (needsQuotes) {
                sb.append('"')
            }
            sb.append(sanitizedS)
            if (needsQuotes) {
                sb.append('"')
            }
        }
        println("aql -h ${endpoint.host} -p ${endpoint.port} ${sb.toString().trim()}")
    }
}
