/*
 * Builds a shell command from the positional arguments, then either prints an ssh invocation for
 * one node or runs the command on several nodes. run() checks the node list and resolves ids
 * through resolveNodeIds, or takes the cluster's full node list with --all. It joins the arguments
 * into one string, with quoting. When isInteractive holds, it prints the ssh line and runs
 * nothing; otherwise executeCommand runs the string on every node in parallel and prints one
 * result block per node. Each System.exit(1) is relied on to stop run() before the later steps.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.Node
import com.martiansoftware.nailgun.ThreadLocalPrintStream
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine
import java.util.concurrent.atomic.AtomicBoolean

@CommandLine.Command(
    name = "execute",
    description = [
        "Execute a command on one or more nodes.",
        "When using more than one node, interactivity and commands with large output are not supported."
    ],
    footer = ["", "Examples:",
        "  cirya execute [0] tail -f /var/log/aerospike/aerospike.log",
        "  cirya execute [0],[3] asinfo -v node",
        "  cirya execute -a pgrep asd"]
)
class ExecuteCommand : CommandBase() {
    @picocli.CommandLine.Parameters(
        index = "0",
        description = ["Comma separated node-ids/node-names/as-ids/[index]."],
        paramLabel = "<nodes>"
    )
    /**
     * With --all, picocli still binds the first positional word here, so run() puts it back in
     * front of the command words.
     */
    private var instanceIds: List<String>? = null

    @picocli.CommandLine.Parameters(
        index = "1..*",
        description = ["Command to execute and its arguments."]
    )
    private var command: List<String>? = null

    @picocli.CommandLine.Option(names = ["--all", "-a"], description = ["Execute command on all nodes in the cluster."])
    private var executeAll: Boolean = false

    /**
     * Counts distinct comma-separated tokens across all entries, so ["[0], [3]"] gives 2 and is
     * not interactive, while ["[0]","[0]"] gives 1 and is. Only the raw tokens are counted, not
     * resolved nodes.
     */
    val isInteractive: Boolean
        get() {
            val instanceIds: List<String> = instanceIds ?: emptyList()
            val nodeIds = instanceIds.asSequence().flatMap { it.split("\\s*,\\s*".toRegex()).asSequence() }.toSet()
            return nodeIds.size == 1 && !executeAll
        }

    override fun run() {
        if (!executeAll) {
            val instanceIds: List<String> = instanceIds ?: emptyList()
            if (instanceIds.isEmpty()) {
                System.err.println("execute needs at least one node to be specified")
                System.exit(1)
            }
        }
        // The !! depends on the empty check above having exited, and duplicate ids collapse in the
        // set before resolution.
        val nodeIds = if (!executeAll) resolveNodeIds(instanceIds!!.toSet()).toList() else
            clusterApi.nodeIds(clusterId)
        if (nodeIds.isEmpty()) {
            System.err.println("execute needs at least one node to be running")
            System.exit(1)
        }
        // Taken from the raw tokens, so --all always counts as multi-node, even when the cluster
        // has a single node.
        val multiNode = !isInteractive
        val osCommandSB = StringBuilder()
        val argList = ArrayList<String>()
        if (executeAll) {
            argList.addAll(instanceIds ?: emptyList())
        }
        argList.addAll(command ?: emptyList())
        for (arg in argList) {
            osCommandSB.append(' ')
            var argMod = arg
            // A lone argument is never quoted, so a whole command given as one string still splits
            // on the remote shell. For example, [echo, a b] becomes echo "a b".
            if (argList.size > 1) {
                // quote arguments containing whitespace or ';'
                if (argMod.matches(".*[\\s;].*".toRegex())) {
                    argMod = "\"$argMod\""
                }
            }
            if (!multiNode) {
                // single node: escape double quotes for the ssh command line
                argMod = argMod.replace("\"".toRegex(), "\\\\\"")
            }
            // For one node, the quotes around a b are each preceded by a backslash, so they
            // survive inside the outer quotes of the ssh line.
            osCommandSB.append(argMod)
        }
        // Only the first resolved node is used, and the command line is printed for the caller to
        // run, not executed here.
        if (!multiNode) {
            val node = nodeApi.node(nodeIds.first())
            if (node.status != Node.StatusEnum.RUNNING) {
                System.err.println("cannot execute - node paused.")
                System.exit(1)
            }
            val loginCreds = node.loginCredentials
            val ssh: String
            // Removes the leading space that the loop adds before every argument.
            val trimmedCommand = osCommandSB.toString().trim()
            // A private key file takes precedence over a password.
            if (loginCreds.privateKeyFile != null) {
                ssh = String.format(
                    "ssh -i '%s' -t -q -o \"UserKnownHostsFile=/dev/null\" -o StrictHostKeyChecking=no %s@%s -p %d \"%s\"",
                    loginCreds.privateKeyFile, loginCreds.user, node.publicAddresses.first(),
                    node.loginPort, trimmedCommand
                )
            } else {
                val pass = if (loginCreds.password != null) loginCreds.password else "root"
                ssh = String.format(
                    "sshpass -p %s ssh -t -q -o \"UserKnownHostsFile=/dev/null\" -o StrictHostKeyChecking=no %s@%s -p %d \"%s\"",
                    pass, loginCreds.user, node.publicAddresses.first(), node.loginPort, trimmedCommand
                )
            }
            println(ssh)
            return
        }

        executeCommand(nodeIds.toSet(), osCommandSB.toString().trim())
    }

    /**
     * Fetches all nodes in one call, then runs the command on each through a parallel stream.
     * Blocks print as nodes finish, so their order follows completion time, not node order.
     */
    private fun executeCommand(nodeIds: Set<String>, commandString: String) {
        val nodeApi = this.nodeApi
        val nodes = nodeApi.nodesByIds(nodeIds.toList())
        val first = AtomicBoolean(true)
        val outputLock = Any()
        // ThreadLocalPrintStream chooses its target per thread, so the calling thread's stream is
        // taken here and shared by the worker threads.
        val printStream = if (System.out is ThreadLocalPrintStream) (System.out as ThreadLocalPrintStream).printStream else System.out
        nodes.entries.parallelStream().forEach{
            val node = it.value
            try {
                val res = nodeApi.runScriptOnNode(node.id, true, commandString)
                // The lock keeps each node's block whole when several threads print at once.
                synchronized(outputLock) {
                var isfirst = false
                // getAndSet lets exactly one node claim the block without a leading blank line;
                // under the lock, that block is also the first one printed.
                if (first.getAndSet(false)) {
                    isfirst = true
                }
                    val msg =  sequence {
                        val firstNL = if (isfirst) "" else "\n"
                        yield(String.format("$firstNL[%s] %s: %s", printableNodeId(node), node.name,
                            if (res.exitStatus != null && res.exitStatus == 0) "SUCCESS" else "FAILED"))

                        // Blank stdout or stderr is left out, so a block can be only its header
                        // line.
                        if (!StringUtils.isBlank(res.output)) {
                            yield(String.format("\nStdout:\n%s", res.output))
                        }

                        if (!StringUtils.isBlank(res.error)) {
                            yield(String.format("\nStderr:\n%s", res.error))
                        }
                    }.joinToString(separator = "")

                    printStream.println(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
