/*
 * Holds the global options that picocli fills in when this class is mixed into a command such as
 * ProbeCommand. Every option is optional, and the working directory and server port are hidden
 * from usage help.
 */
package com.aerospike.cirya.cli

import java.io.File
import picocli.CommandLine

internal class MainOptions {
    @CommandLine.Option(names = ["-c", "--cluster"], description = ["Cluster to run commands against."], paramLabel = "<cluster-id>")
    var clusterIdParam: String? = null

    @CommandLine.Option(names = ["-f", "--file"], description = ["Path to the cirya configuration file."], paramLabel = "<config-file>")
    var ciryaConfigFileParam: File? = null

    @CommandLine.Option(names = ["-w", "--working-dir"], description = ["Working directory to use to resolve relative configuration file path."], paramLabel = "<working-dir>", hidden = true)
    var workingDirPathParam: String? = null

    @CommandLine.Option(names = ["-p", "--server-port"], description = ["The server port to use"], paramLabel = "<server-port>", hidden = true)
    var serverPort: Int? = null

    /**
     * usageHelp lets picocli accept this flag without validating required parameters and report
     * that help was requested.
     */
    @CommandLine.Option(names = ["-h", "--help"], description = ["Show cirya usage help"], paramLabel = "help", hidden = true, usageHelp = true, help = true)
    var help = true
}
