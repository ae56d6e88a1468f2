/*
 * Starts the server through the shared CLI object, which must be set before run.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "server-start",
    description = ["Start Cirya Server."],
    footer = ["", "Examples:", "\tcirya server-start"]
)
class ServerStartCommand : CommandBase() {

    override fun run() {
        ciryaCli!!.startServer()
    }
}
