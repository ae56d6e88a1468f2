/*
 * Builds an ssh command line for one running node and prints it instead of running it. The single
 * node argument is resolved to a node id, the node is fetched and checked to be RUNNING, and then
 * its login credentials choose between the key-file form and the sshpass form. Each failed check
 * ends the JVM with status 1.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.Node

import picocli.CommandLine.Command
import picocli.CommandLine.Parameters

@Command(
    name = "ssh",
    description = ["SSH to a node."],
    footer = ["", "Examples:",
        "  cirya ssh [0]",
        "  cirya ssh multicast-aks1",
    ]
)
internal class SshCommand : CommandBase() {

    @Parameters(index = "0", description = ["node-id/node-name/as-id/[index]"])
    private var nodeId: String? = null

    override fun run() {
        if (nodeId == null) {
            System.err.println("ssh needs at least one node to be specified")
            System.exit(1)
        }
        // If resolution yields several ids, only the first is used; if it yields none, the process
        // exits below.
        val oneNodeId = this.resolveNodeIds(setOf(nodeId!!)).firstOrNull()
        if (oneNodeId == null) {
            System.err.println("ssh needs at least one valid node to be specified")
            System.exit(1)
        }
        val n = this.nodeApi.node(oneNodeId)
        if (n.status != Node.StatusEnum.RUNNING) {
            System.err.println("cannot ssh - node paused.")
            System.exit(1)
        }
        val instanceCreds = n.loginCredentials
        val keyFilePath = instanceCreds.privateKeyFile
        // A private key file wins when present; otherwise the password, or root when it is null,
        // goes on the sshpass command line. Both forms target the node's first public address and
        // login port.
        val cmd = if (keyFilePath != null) {
            String.format(
                "ssh -i '%s' -q -o \"UserKnownHostsFile=/dev/null\" -o StrictHostKeyChecking=no %s@%s -p %d",
                keyFilePath, instanceCreds.user, n.publicAddresses.first(), n.loginPort
            )
        } else {
            String.format(
                "sshpass -p %s ssh -q -o \"UserKnownHostsFile=/dev/null\" -o StrictHostKeyChecking=no %s@%s -p %d",
                instanceCreds.password ?: "root", instanceCreds.user, n.publicAddresses.first(), n.loginPort
            )
        }

        println(cmd)
    }
}
