/*
 * Picocli command "probe" taking the global options and one positional argument; running it does
 * nothing.
 */
package com.aerospike.cirya.cli

import picocli.CommandLine

@CommandLine.Command(name = "probe")
internal class ProbeCommand : Runnable {
    @CommandLine.Mixin
    var mainOptions = MainOptions()

    @CommandLine.Parameters(index = "0")
    var command: String? = null

    override fun run() {
    }
}
