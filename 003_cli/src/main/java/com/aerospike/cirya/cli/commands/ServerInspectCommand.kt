/*
 * Prints the configured server endpoint, whether a server answers there, and, only when it does,
 * the server's version.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.CiryaApiClient
import com.aerospike.cirya.client.api.ServerApi
import picocli.CommandLine

@CommandLine.Command(
    name = "server-inspect",
    description = ["Inspect Cirya Server."],
    footer = ["", "Examples:", "\tcirya server-start"]
)
class ServerInspectCommand : CommandBase() {

    override fun run() {
        println("API Endpoint: " + ciryaCli!!.serverEndpoint)
        // A new client aimed at the endpoint serves both the running check and the version
        // request.
        val apiClient = CiryaApiClient().setBasePath(ciryaCli!!.serverEndpoint)
        val isRunning = ciryaCli!!.isServerRunning(apiClient)
        println("Running: " + isRunning)
        if (isRunning)
            print("Version: " + ServerApi(apiClient).version())
    }
}
