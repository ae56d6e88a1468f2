/*
 * Prints the host, port and login user for a set of nodes, and with --show-secret also the
 * password or private key file path. The node set is either the resolved arguments or the whole
 * current cluster.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine.Command
import picocli.CommandLine.Help
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(name = "ssh-info",
    description = ["Display ssh information for nodes in a cluster."],
    footer = ["", "Examples:",
        "  cirya ssh-info [0],[1]",
        "  cirya ssh-info -a",
    ]
)
internal class SshInfoCommand : CommandBase() {
    @Parameters(index = "0..*", description = ["Comma separated node-ids/node-names/as-ids/[indices]."], paramLabel = "nodes")
    private var instanceIds: List<String>? = null

    @Option(names = ["--all", "-a"], description = ["Display ssh info for all nodes in the cluster."])
    private var inspectAll: Boolean = false

    @Option(names = ["--show-secret", "-s"], description = ["Display the ssh secret (password or key)"], showDefaultValue = Help.Visibility.ALWAYS)
    private var showSecret: Boolean = false

    override fun run() {
        // Unlike the other node commands, empty input is not an error here: with no node
        // arguments, or with --all, every node of clusterId is listed.
        val listOfNodes = if (!this.inspectAll && instanceIds.orEmpty().isNotEmpty()) {
            this.nodeApi.nodesByIds(this.resolveNodeIds(instanceIds.orEmpty()).toList()).values
        } else {
            this.clusterApi.nodes(this.clusterId)
        }

        listOfNodes.forEach { n ->
            println("[${printableNodeId(n)}] ${n.name}")
            // Host is the node's first public address, and the line prints null when the node has
            // none.
            println("\tHost: ${n.publicAddresses.firstOrNull()}")
            println("\tPort: ${n.loginPort}")
            val credentials = n.loginCredentials
            println("\tIdentity: ${credentials.user}")
            if (showSecret) {
                // A null or blank password falls through to the key file path, which itself prints
                // as null when absent.
                if (!credentials.password.isNullOrBlank()) {
                    println("\tPassword: ${credentials.password}")
                } else {
                    println("\tPrivate Key: ${credentials.privateKeyFile}")
                }
            }
            println()
        }
    }
}
