/*
 * Stops the server through the shared CLI object, which must be set before run.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "server-stop",
    description = ["stop Cirya Server."],
    footer = ["", "Examples:", "\tcirya server-stop"]
)
class ServerStopCommand : CommandBase() {

    override fun run() {
        ciryaCli!!.stopServer()
    }
}
