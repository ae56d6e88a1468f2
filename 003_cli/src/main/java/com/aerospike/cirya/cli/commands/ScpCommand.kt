/*
 * Builds and prints, but does not run, an scp command line for copying files between the local
 * machine and one cluster node. Arguments shaped like <node>:path mark the remote side; the node
 * part is resolved to a node record whose login user and first public address replace that prefix.
 * The credentials and node found while rewriting then pick between a key-file form and an sshpass
 * password form and supply the login port.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.Credentials
import com.aerospike.cirya.client.model.Node
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine

@CommandLine.Command(
    name = "scp",
    description = ["scp files to/from a node."],
    footer = ["", "Examples:",
        "  # Copy aerospike log from first container to local tmp.",
        "  cirya scp [0]:/var/log/aerospike.log /tmp",
        "  # Copy a local folder to the 4th container's temp folder.",
        "  cirya scp -r packages/pkg [3]:/tmp/packages"]
)
class ScpCommand : CommandBase() {
    @CommandLine.Parameters(
        index = "0..*", description = ["Files with the last file being the destination.",
            "Either <node-id/name/as-id>:source local-destination OR local-source <node-id/name/as-id>:destination.",
            "Note: Only one remote node allowed."]
    )
    /**
     * All positional arguments; the last is the destination, and at least two are required.
     */
    private var files: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["-r"], description = ["Recursively copy entire directories."],
        showDefaultValue = CommandLine.Help.Visibility.ALWAYS
    )
    private var recursive = false

    @CommandLine.Option(
        names = ["-C"], description = ["Enable compression"],
        showDefaultValue = CommandLine.Help.Visibility.ALWAYS
    )
    var enableCompression = false


    /**
     * Prints the scp command that copies files to/from the remote node.
     */
    override fun run() {
        if (files.size < 2) {
            throw Exception("scp requires two or more file")
        }
        val fixedFileNames = ArrayList<String>()
        // Keeps first-seen order and drops repeats, so two paths on the same node give one entry.
        val nodeIds = LinkedHashSet<String>()
        for (file in files) {
            // Any argument containing a colon counts as remote.
            if (file.matches(".*:.*".toRegex())) {
                // The greedy capture keeps everything before the last colon, so
                // "[0]:/var/log/a.log" gives "[0]" and "n1:a:b" gives "n1:a".
                val nodeId = file.replace("(.*):[^:]*".toRegex(), "$1")
                nodeIds.add(nodeId)
            }
        }
        if (nodeIds.isEmpty()) {
            throw Exception("scp requires at least one remote file")
        }
        // User-given ids are mapped to resolved node ids, and all matching nodes are then fetched
        // in one call.
        val nodeIdToResolvedIdMap = userIdsToNodeIds(nodeIds)
        val idToNodeMap = nodeApi.nodesByIds(nodeIdToResolvedIdMap.values.toList())
        var credentials: Credentials? = null
        var remoteNode: Node? = null
        for (file in files) {
            var fixedFile = file
            // Replace the "<node>:" prefix with "user@address:"
            for (nodeId in nodeIds) {
                // remoteNode and credentials keep the last node looked up, and the built command
                // uses them.
                remoteNode = idToNodeMap[nodeIdToResolvedIdMap[nodeId]]
                if (remoteNode == null) throw Exception("unknown node - $nodeId")
                credentials = remoteNode.loginCredentials
                val scpUserID = String.format("%s@%s:", credentials!!.user, remoteNode.publicAddresses.iterator().next())
                fixedFile = fixedFile.replace(("^" + Regex.escape(nodeId) + ":").toRegex(), scpUserID)
            }
            // Each path is wrapped in double quotes so spaces in it survive in the printed
            // command.
            fixedFileNames.add("\"$fixedFile\"")
        }
        val remoteNodeIds = idToNodeMap.values.map { it.id }
        // This counts fetched nodes, so different user ids that resolve to the same node pass.
        if (remoteNodeIds.size > 1) throw Exception("only one remote node allowed")

        val scpArgs = StringBuilder()
        if (recursive) {
            scpArgs.append(" -r ")
        }
        if (enableCompression) {
            scpArgs.append(" -C ")
        }
        val scpCommand: String
        // A private key file selects the -i form; otherwise the password, or "root" when none is
        // set, is handed to sshpass, and both forms send known hosts to /dev/null with strict host
        // key checking off.
        if (credentials!!.privateKeyFile != null)
            scpCommand = String.format(
                "scp -i '%s' -q -o " +
                        "\"UserKnownHostsFile=/dev/null\"  -o StrictHostKeyChecking=no %s -P %d %s",
                credentials.privateKeyFile, scpArgs.toString(), remoteNode!!.loginPort, StringUtils.join(fixedFileNames, " ")
            )
        else
            scpCommand = String.format(
                "sshpass -p %s scp -q -o " +
                        "\"UserKnownHostsFile=/dev/null\"  -o StrictHostKeyChecking=no %s -P %d %s",
                credentials.password ?: "root", scpArgs.toString(), remoteNode!!.loginPort, StringUtils.join(fixedFileNames, " ")
            )
        println(scpCommand)
    }
}
