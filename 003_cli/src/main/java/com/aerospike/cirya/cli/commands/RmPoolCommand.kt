/*
 * Destroys the machines in named infrastructure pools, or in every pool with --all, checking each
 * requested name against the server's pool list before any destroy call is made.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "rmp",
    description = ["Remove/terminate machines in infrastructure pools."],
    footer = ["", "Examples:", "  cirya rmp servers,clients", "  cirya rmp -a"]
)
class RmPoolCommand : CommandBase() {

    @CommandLine.Parameters(index = "0..*", description = ["Comma separated pool names."])
    private var pools: List<String> = ArrayList()

    @CommandLine.Option(names = ["--all", "-a"], description = ["Destroy all pools."])
    private var rmAll = false

    override fun run() {
        if (!rmAll && pools.isEmpty()) {
            System.err.println("rmp needs at least one pool to be specified")
            return
        }
        val allpools = infrastructureApi.pools()
        val poolstoDestroy: List<String>
        if (rmAll) {
            poolstoDestroy = allpools
        } else {
            // Each argument may hold comma-joined names, so the arguments "servers,clients" and
            // "db" give [servers, clients, db].
            poolstoDestroy = pools.flatMap { it.split(",") }
            for (pool in poolstoDestroy) {
                // One unknown name stops the whole command before anything is destroyed; the
                // message lists the configured pools.
                if (!allpools.contains(pool)) {
                    println("Pool $pool not in configured pools [${allpools.joinToString()}]")
                    return
                }
            }
        }
        // Each pool gets its own destroy call, run in parallel.
        poolstoDestroy.parallelStream().forEach { infrastructureApi.destroyNodesInPool(it) }
    }
}
