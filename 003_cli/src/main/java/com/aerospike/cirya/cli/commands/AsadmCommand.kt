/*
 * Prints an asadm command line for one node's public client endpoint, but does not run it. The
 * node argument (default [0]) is resolved and fetched through nodeApi, and its endpoint on
 * AEROSPIKE_CLIENT_PORT gives the host and port. Any further arguments are pipe-escaped, quoted
 * when they hold whitespace, and appended.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import picocli.CommandLine.Help.Visibility

@Command(name = "asadm", description = ["Run asadm."],
    footer = ["", "Examples:", "  cirya asadm # run asadm on the first node", "  cirya asadm [p]  # [p] special index for principal", "  cirya asadm multicast-aks1"])
class AsadmCommand : CommandBase() {
    @Parameters(index = "0", arity = "0..*", description = ["node-id/node-name/as-id/[index]"], showDefaultValue = Visibility.ALWAYS)
    private var nodeId = "[0]"

    @Parameters(index = "1..*", description = ["Arguments to asadm."])
    private var asadmArgs: List<String>? = null

    override fun run() {
        val resolvedNodes = resolveNodeIds(setOf(this.nodeId))
        // Exiting with status 1 here keeps first() below from failing on an empty result.
        if (resolvedNodes.firstOrNull() == null) {
            System.err.println("asadm needs at least one node running asd")
            System.exit(1)
        }

        val node = nodeApi.node(resolvedNodes.first())
        val endpoint = nodeApi.publicEndpointForNode(
            node.id,
            AEROSPIKE_CLIENT_PORT
        )
        val sb = StringBuilder()
        // Each argument is processed on its own; for example x|y is rewritten to x\|y before the
        // quoting check.
        for (s in this.asadmArgs.orEmpty()) {
            sb.append(' ')
            val sanitizedS = s.replace("([^\\\\])\\|".toRegex(), "$1\\\\|") // escape unescaped pipes with another backslash
            val needsQuotes = sanitizedS.matches(".*\\s.*".toRegex())
            if (needsQuotes) {
                sb.append('"')
            }
            sb.append(sanitizedS)
            if (needsQuotes) {
                sb.append('"')
            }
        }
        // With no extra arguments the joined string is empty, so the output ends with a space
        // after the port, as in asadm -h H -p P followed by a space.
        println("asadm -h ${endpoint.host} -p ${endpoint.port} ${sb.toString().trim()}")
    }
}
