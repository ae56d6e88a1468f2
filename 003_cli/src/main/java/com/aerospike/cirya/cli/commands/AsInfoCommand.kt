/*
 * Prints, without executing, an asinfo command line aimed at one node's public client endpoint. It
 * resolves the node argument, fetches the node, and looks up its endpoint on
 * AEROSPIKE_CLIENT_PORT. The extra arguments are then appended one at a time. Unlike the aql and
 * asadm variants, an argument is quoted when it contains a semicolon as well as when it contains
 * whitespace.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import picocli.CommandLine.Help.Visibility

@Command(name = "asinfo", description = ["Run asinfo."],
    footer = ["", "Examples:", "  cirya asinfo # run asinfo on the first node", "  cirya asinfo [p]  # [p] special index for principal", "  cirya asinfo multicast-aks1 -v 'dump-hb:verbose=true'"])
class AsInfoCommand : CommandBase() {
    @Parameters(index = "0", arity = "0..*", description = ["node-id/node-name/as-id/[index]"], showDefaultValue = Visibility.ALWAYS)
    private var nodeId = "[0]"

    @Parameters(index = "1..*", description = ["Arguments to asinfo."])
    private var asinfoArgs: List<String>? = null

    override fun run() {
        val resolvedNodes = resolveNodeIds(setOf(this.nodeId))
        // Status 1 ends the process here, so the first() call below is reached only with at least
        // one resolved node.
        if (resolvedNodes.firstOrNull() == null) {
            System.err.println("asinfo needs at least one node running asd")
            System.exit(1)
        }

        val node = nodeApi.node(resolvedNodes.first())
        val endpoint = nodeApi.publicEndpointForNode(
            node.id,
            AEROSPIKE_CLIENT_PORT
        )
        val sb = StringBuilder()
        // Pipe escaping needs a preceding non-backslash character, so a|b becomes a\|b and a\|b is
        // left alone. A pipe at index 0 has no preceding character and is left unchanged.
        for (s in this.asinfoArgs.orEmpty()) {
            sb.append(' ')
            val sanitizedS = s.replace("([^\\\\])\\|".toRegex(), "$1\\\\|") // escape unescaped pipes with another backslash
            // The whole argument must match, so dump-hb:verbose=true stays bare while a;b and a b
            // are printed as "a;b" and "a b".
            val needsQuotes = sanitizedS.matches(".*[\\s;].*".toRegex())
            if (needsQuotes) {
                sb.append('"')
            }
            sb.append(sanitizedS)
            if (needsQuotes) {
                sb.append('"')
            }
        }
        println("asinfo -h ${endpoint.host} -p ${endpoint.port} ${sb.toString().trim()}")
    }
}
