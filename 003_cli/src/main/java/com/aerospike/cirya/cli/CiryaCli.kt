/*
 * Serves as the root command-line command: it parses shared options, connects to a local Cirya
 * server and exposes lazily built API clients as properties. The first use of any API property
 * runs a chain of lazy steps: the endpoint is built from the port and the bundled expected
 * version, the client connects (starting the server executable if no server of that version
 * answers), and a session is begun with the resolved config file. `main` first rewrites the
 * arguments with `expandArgs`, then runs picocli. On failure it rethrows a Nailgun exit exception,
 * or else prints the cleaned-up cause messages and exits with status 1.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.cli.commands.AbortCommand
import com.aerospike.cirya.cli.commands.AqlCommand
import com.aerospike.cirya.cli.commands.AsInfoCommand
import com.aerospike.cirya.cli.commands.AsadmCommand
import com.aerospike.cirya.cli.commands.ContainerGroupInspectCommand
import com.aerospike.cirya.cli.commands.ExecuteCommand
import com.aerospike.cirya.cli.commands.ImageRegisterCommand
import com.aerospike.cirya.cli.commands.ImagesBuildCommand
import com.aerospike.cirya.cli.commands.ImagesCommand
import com.aerospike.cirya.cli.commands.InitCommand
import com.aerospike.cirya.cli.commands.InspectCommand
import com.aerospike.cirya.cli.commands.LaunchCommand
import com.aerospike.cirya.cli.commands.LinkBreakCommand
import com.aerospike.cirya.cli.commands.LinkHealCommand
import com.aerospike.cirya.cli.commands.PartitionCommand
import com.aerospike.cirya.cli.commands.PartitionHealCommand
import com.aerospike.cirya.cli.commands.PortBlockCommand
import com.aerospike.cirya.cli.commands.PortHealCommand
import com.aerospike.cirya.cli.commands.PortMapCommand
import com.aerospike.cirya.cli.commands.PsAllCommand
import com.aerospike.cirya.cli.commands.PsCommand
import com.aerospike.cirya.cli.commands.ReconfigureCommand
import com.aerospike.cirya.cli.commands.ReinstallCommand
import com.aerospike.cirya.cli.commands.RepairCommand
import com.aerospike.cirya.cli.commands.ResetConfigParamsCommand
import com.aerospike.cirya.cli.commands.RestartCommand
import com.aerospike.cirya.cli.commands.RmAllCommand
import com.aerospike.cirya.cli.commands.RmCommand
import com.aerospike.cirya.cli.commands.RmPoolCommand
import com.aerospike.cirya.cli.commands.RosterGetCommand
import com.aerospike.cirya.cli.commands.RosterSetCommand
import com.aerospike.cirya.cli.commands.ScpCommand
import com.aerospike.cirya.cli.commands.ServerInspectCommand
import com.aerospike.cirya.cli.commands.ServerStartCommand
import com.aerospike.cirya.cli.commands.ServerStopCommand
import com.aerospike.cirya.cli.commands.SkewApplyCommand
import com.aerospike.cirya.cli.commands.SkewHealCommand
import com.aerospike.cirya.cli.commands.SkewInspectCommand
import com.aerospike.cirya.cli.commands.SshCommand
import com.aerospike.cirya.cli.commands.SshInfoCommand
import com.aerospike.cirya.cli.commands.StartCommand
import com.aerospike.cirya.cli.commands.StopCommand
import com.aerospike.cirya.client.ApiClient
import com.aerospike.cirya.client.CiryaApiClient
import com.aerospike.cirya.client.JSON
import com.aerospike.cirya.client.api.AerospikeApi
import com.aerospike.cirya.client.api.ClusterApi
import com.aerospike.cirya.client.api.ContainerGroupApi
import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.api.InfrastructureApi
import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.api.ServerApi
import com.aerospike.cirya.client.api.SessionApi
import com.aerospike.cirya.client.model.CiryaServerVersion
import com.martiansoftware.nailgun.NGExitException

import java.io.File
import java.net.URI
import java.nio.charset.Charset

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.SystemUtils
import org.apache.commons.lang3.exception.ExceptionUtils

import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.HelpCommand
import picocli.CommandLine.MissingParameterException
import picocli.CommandLine.Mixin

/**
 * Registers every subcommand with picocli under the root name "cirya"; a command class not listed
 * here cannot be invoked.
 */
@Command(name = "cirya",
        description = ["Cirya command line interface for cluster management."],
        subcommands = [HelpCommand::class, LaunchCommand::class, PsCommand::class, PsAllCommand::class,
            InspectCommand::class, RmCommand::class, RmAllCommand::class, ExecuteCommand::class,
            SshInfoCommand::class, SshCommand::class, ScpCommand::class, PortMapCommand::class,
            StartCommand::class, StopCommand::class, AbortCommand::class,
            RestartCommand::class, ReconfigureCommand::class, ReinstallCommand::class, RepairCommand::class,
            ImagesCommand::class, AqlCommand::class, AsadmCommand::class, AsInfoCommand::class, RosterSetCommand::class,
            RosterGetCommand::class, InitCommand::class, ImagesBuildCommand::class, ImageRegisterCommand::class,
            RmPoolCommand::class, ContainerGroupInspectCommand::class, ServerInspectCommand::class,
            ServerStartCommand::class, ServerStopCommand::class, LinkBreakCommand::class, LinkHealCommand::class,
            PartitionCommand::class, PartitionHealCommand::class, PortBlockCommand::class, PortHealCommand::class,
            SkewApplyCommand::class, SkewHealCommand::class, SkewInspectCommand::class, ResetConfigParamsCommand::class])
class CiryaCli : Runnable {

    /**
     * Through the mixin, the `MainOptions` fields are parsed as options of this root command,
     * before the subcommand name.
     */
    @Mixin
    private var mainOptions: MainOptions = MainOptions()

    /**
     * Reads the version JSON bundled on the classpath once. The result feeds both the API path in
     * `serverEndpoint` and the equality check against the running server.
     */
    private val expectedServerVersion by lazy {
        val stream = CiryaCli::class.java.getResourceAsStream(SERVER_VERSION_RESOURCE)
        val versionJsonString = stream.use { IOUtils.toString(it, Charset.defaultCharset()) }

        JSON.mapper.readValue(versionJsonString, CiryaServerVersion::class.java)
    }

    /**
     * The command-line option wins over the `CIRYA_CONF` environment variable; null means neither
     * is set, and `ciryaConfigFile` then falls back to the default file names.
     */
    private val selectedConfigFilePath by lazy {
        (mainOptions.ciryaConfigFileParam?.path) ?: System.getenv(CIRYA_CONF_ENV_NAME)
    }

    /**
     * Same precedence as the config path: option first, then `CIRYA_CLUSTER`; null lets
     * `clusterId` pick the first configured cluster.
     */
    internal val selectedClusterId by lazy {
        mainOptions.clusterIdParam ?: System.getenv(CLUSTER_ID_ENV_NAME)
    }

    /**
     * Precedence is option, then `CIRYA_PORT`, then 5454. The environment value is used only if
     * the whole string is digits, so "80a" or a blank value gives 5454.
     */
    private val serverPort by lazy {
        mainOptions.serverPort ?: if (! StringUtils.isBlank(System.getenv(CIRYA_SERVER_PORT_ENV_NAME)) &&
                System.getenv(CIRYA_SERVER_PORT_ENV_NAME).matches(Regex("\\d+")))
            Integer.parseInt(System.getenv(CIRYA_SERVER_PORT_ENV_NAME)) else
            CIRYA_DEFAULT_PORT
    }

    val serverEndpoint by lazy {
        URI("http", null,  "localhost",
                serverPort, expectedServerVersion.apiPath, null, null).toString()
    }

    /**
     * Connects to a matching server, launching the server executable if none is running.
     */
    private val apiClient by lazy{
        val apiClient = CiryaApiClient()

        apiClient.setBasePath(serverEndpoint)
        // Makes up to five launch rounds. A mismatched server is stopped inside
        // `isVersionMatchingServerRunning`, so the next round starts a fresh one.
        var tries = 5
        var serverFound = false
        while (tries-- > 0 && !serverFound) {
            serverFound = isVersionMatchingServerRunning(apiClient)
            if (serverFound)
                break
            else
                runServerExecutable()

            // Polls every 100 ms, at most 50 times (about 5 seconds), for the just-launched server
            // to answer with the expected version.
            var wait = 50
            while (wait-- > 0 && !serverFound) {
                Thread.sleep(100)
                serverFound = isVersionMatchingServerRunning(apiClient)
            }
        }
        // Gives one last check after the rounds run out, since the server may have come up after
        // the final poll.
        serverFound = serverFound || isVersionMatchingServerRunning(apiClient)
        when(serverFound) {
            true ->
                apiClient
            false ->
                throw Exception("Error starting / connecting to cirya server at endpoint $serverEndpoint")
        }
    }

    /**
     * Requires the server's list of configured clusters; reading `clusterApi` begins the session
     * first. A selected id must appear in that list, otherwise the first listed id is used, and an
     * empty list is an error.
     */
    val clusterId by lazy {
        val clusterIds = clusterApi.clusterIds()

        if (selectedClusterId != null) {
            if (selectedClusterId !in clusterIds)
                throw RuntimeException("$selectedClusterId  not in configured clusters [${clusterIds.joinToString()}]")

            selectedClusterId!!
        } else {
            if (clusterIds.isEmpty()) throw RuntimeException("No clusters configured")

            clusterIds[0]
        }
    }

    /**
     * Keeps `SessionApi.begin` to one call per CLI instance. It is set only after `begin` returns,
     * so a failed start is tried again on the next access.
     */
    private var sessionStarted  = false

    /**
     * Each API property starts the session before building its client, so the server has loaded
     * the config file before any request made through it.
     */
    val nodeApi by lazy {
        ensureSessionStarted()
        NodeApi(apiClient)
    }

    val clusterApi by lazy  {
        ensureSessionStarted()
        ClusterApi(apiClient)
    }

    val aerospikeApi by lazy {
        ensureSessionStarted()
        AerospikeApi(apiClient)
    }

    val containerGroupApi by lazy {
        ensureSessionStarted()
        ContainerGroupApi(apiClient)
    }

    val infrastructureApi by lazy {
        ensureSessionStarted()
        InfrastructureApi(apiClient)
    }

    val faultApi by lazy {
        ensureSessionStarted()
        FaultApi(apiClient)
    }

    /**
     * Checks with a throwaway client so that an already-running server is reported without
     * entering the lazy launch loop of `apiClient`.
     */
    fun startServer() {
        val tempApiClient = CiryaApiClient().setBasePath(serverEndpoint)

        if (isVersionMatchingServerRunning(tempApiClient)) {
            System.err.println("Server already running.")
        } else {
            println("Starting Cirya server. Please wait ...")
            // Reading the lazy property is what runs the connect-or-launch loop. It throws if no
            // matching server comes up, and then the success message is not printed.
            val serverApiClient = this.apiClient  /* Initiate server start */
            println("Started Cirya server.")
        }
    }

    /**
     * Uses `isServerRunning`, which ignores the version, so a server of any version is stopped.
     */
    fun stopServer() {
        val tempApiClient = CiryaApiClient().setBasePath(serverEndpoint)

        if (! isServerRunning(tempApiClient)) {
            System.err.println("Server not running")
        } else {
            ServerApi(tempApiClient).stop()
        }
    }

    /**
     * The root command does no work itself; all behaviour lives in the subcommands.
     */
    override fun run() {
    }

    /**
     * Finds the server script relative to where this class was loaded from. A directory (classes
     * run from a build tree) means going up three levels to build/server/bin. A jar means going up
     * two levels to server/bin; for example, <root>/lib/cli.jar resolves to
     * <root>/server/bin/cirya-server.
     */
    private fun runServerExecutable() {
        val serverExecutable = if (SystemUtils.IS_OS_WINDOWS) "cirya-server.bat" else "cirya-server"
        val codeSource = CiryaCli::class.java.protectionDomain.codeSource
        val codeSourceFile = File(codeSource.location.toURI().path)
        val isIde = codeSourceFile.isDirectory
        val codeRoot = if (isIde)
            codeSourceFile.parentFile.parentFile.parentFile
            else codeSourceFile.parentFile.parentFile
        val serverExecutablePathJava = File(codeRoot, if (isIde) "build/server/bin/$serverExecutable" else "server/bin/$serverExecutable")
        val serverLogJava = File(System.getProperty("user.home"), ".cirya.log")

        // Outside Windows, the shell redirects output to ~/.cirya.log and runs the server in the
        // background; the paths come as its arguments $0 and $2, so a space in them stays inside.
        // On Windows, "cmd /c start" detaches it, each path one argument, and no log file is written.
        val serverLogging =  if (! SystemUtils.IS_OS_WINDOWS) " > \"\$2\" 2>&1 &" else ""
        // Inside the `sh -c` script, $0 is the executable path and $1 the port, matching the order
        // of the extra arguments added below.
        val serverCommandJava = "\"\$0\" --port \$1$serverLogging"

        val shell = if (SystemUtils.IS_OS_WINDOWS) "cmd" else "/bin/sh"
        val commandArgs = ArrayList<String>()
        commandArgs.add(shell)
        if ((SystemUtils.IS_OS_WINDOWS))
            commandArgs.addAll(listOf("/c", "start", "", "$serverExecutablePathJava", "--port", "$serverPort"))
            else
                commandArgs.addAll(listOf("-c", serverCommandJava, "$serverExecutablePathJava", "$serverPort", serverLogJava.absolutePath))

        // The process is started without waiting for it or reading its output; the caller's
        // polling loop decides whether the launch worked.
        val pb = ProcessBuilder(commandArgs)
        pb.start()
    }

    /**
     * Accessing `ciryaConfigFile` may throw before `begin` is called. Building `SessionApi` on
     * `apiClient` may also trigger the connect-or-launch loop.
     */
    private fun ensureSessionStarted() {
        if (! sessionStarted) {
            SessionApi(apiClient).begin(ciryaConfigFile.absolutePath)
        }
        sessionStarted = true
    }

    /**
     * Returns true only if the server answers and its version equals the bundled one. A different
     * version is stopped so a matching one can be launched, and any exception, including a refused
     * connection or a failed stop, counts as false.
     */
    private fun isVersionMatchingServerRunning(apiClient: ApiClient): Boolean =
        try {
            val serverApi = ServerApi(apiClient)
            val actualServerVersion = serverApi.version()
            if (! (actualServerVersion == expectedServerVersion)) {
                serverApi.stop()
                false
            } else true
        } catch (e: Exception) {
            false
        }

    /**
     * Any successful version call counts as running, whatever version it reports.
     */
    fun isServerRunning(apiClient: ApiClient): Boolean =
            try {
                val serverApi = ServerApi(apiClient)
                serverApi.version()
                true
            } catch (e: Exception) {
                false
            }

    /**
     * Resolves relative paths against the working-directory option when it is set; for example,
     * "cirya.yml" with "/tmp/w" gives "/tmp/w/cirya.yml". Absolute paths are returned unchanged.
     */
    internal fun resolveFile(file: File): File =
            if (file.isAbsolute || mainOptions.workingDirPathParam == null)
                file
            else
                File(File(mainOptions.workingDirPathParam), file.path)

    /**
     * Computed on every access rather than cached. With an explicit path only that file is tried;
     * otherwise "cirya.yml" is checked before "cirya.yaml", and the first regular file wins.
     */
    private val ciryaConfigFile: File
        get() {
        val ciryaConfigFileNames: Set<String> =
                (if (selectedConfigFilePath != null)
                    setOf(selectedConfigFilePath!!)
                else
                    setOf("cirya.yml", "cirya.yaml"))

        val ciryaConfigFile = ciryaConfigFileNames
                .map { file -> File(file) }
                .map { file -> resolveFile(file) }
                .find { file -> file.isFile }

        return ciryaConfigFile ?: throw RuntimeException(
                "config file " + (if (selectedConfigFilePath != null) resolveFile(File(selectedConfigFilePath!!)).absolutePath else "cirya.yml/cirya.yaml") + " not found")
    }

    /**
     * Environment variable names, the version resource path and the default server port.
     */
    companion object {
        private const val CIRYA_CONF_ENV_NAME = "CIRYA_CONF"
        private const val CLUSTER_ID_ENV_NAME = "CIRYA_CLUSTER"
        private const  val SERVER_VERSION_RESOURCE = "/cirya-server-version.json"
        private const val CIRYA_SERVER_PORT_ENV_NAME = "CIRYA_PORT"
        private const val CIRYA_DEFAULT_PORT = 5454

        /**
         * Inserts "--" after a command's node-id arguments, so that the tokens after it reach the
         * subcommand as plain positionals, not options. The probe parse stops at the first
         * positional to find the command name. Each global option is assumed to take two tokens,
         * its name and its value. For ["-c","x.yml","execute","n1","ls","-l"] the index is 2+1=3,
         * and "--" goes in at 4: [..., "n1","--","ls","-l"]. If that index passes the end, `add`
         * throws and the arguments come back unchanged.
         */
        fun expandArgs(args: Array<String>): Array<String> {
            val adjustments: Map<String, Int> =
                    mapOf(
                            "execute" to 1,
                            "asinfo" to 1, "asadm" to 1,
                            "start" to 1, "restart" to 1,
                            "reconfigure" to 1, "repair" to 1,
                            "reinstall" to 3)

            val argsExpanded = args.asList().toMutableList()
            try {
                val cmd = CommandLine(ProbeCommand())
                cmd.isUnmatchedArgumentsAllowed = true
                cmd.isStopAtPositional = true
                val parsed = cmd.parse(*args)
                val probe = parsed[0].getCommand<ProbeCommand>()

                var commandArgIndex = 0

                val command = probe.command
                if (command != null) {
                    if (adjustments.keys.contains(command)) {
                        if ((probe.mainOptions.ciryaConfigFileParam != null)){
                            commandArgIndex += 2
                        }
                        if ((probe.mainOptions.clusterIdParam != null)){
                            commandArgIndex += 2
                        }
                        if ((probe.mainOptions.workingDirPathParam != null)){
                            commandArgIndex += 2
                        }
                        if ((probe.mainOptions.serverPort != null)){
                            commandArgIndex += 2
                        }

                        val nodeIdsArgIndex = commandArgIndex + adjustments.getValue(command)

                        argsExpanded.add(nodeIdsArgIndex + 1, "--")
                    }
                }
            } catch (ex: Exception) {
                // A missing command name prepends "-h" so that picocli prints usage; every other
                // probe failure is ignored.
                when (ex) {
                    is MissingParameterException -> {
                        val message = ex.message
                        if (message != null) {
                            when {
                                message.matches(".*<command>.*".toRegex()) -> {
                                    argsExpanded.add(0, "-h")
                                }
                            }
                        }

                    }
                }
            }

            return argsExpanded.toTypedArray()
        }

    }

}

/**
 * Checks the throwable itself, then the first matching entry in its cause chain.
 */
private fun extractNGExitException(throwable: Throwable): NGExitException? {
    if (throwable is NGExitException) return throwable

    return ExceptionUtils.getThrowables(throwable)
        .firstOrNull { it is NGExitException } as NGExitException?
}

/**
 * Without a cause, the throwable's own message (or "") is returned. Otherwise the messages from
 * the whole chain are cleaned of qualified "...Exception: " prefixes and a leading "Error while
 * running command X: ". For example, "Error while running command (Launch):
 * java.lang.RuntimeException: boom" followed by "boom" reduces to a single "boom".
 */
private fun getErrorMessage(throwable: Throwable): String {
    if (throwable.cause == null) {
        return throwable.message ?: ""
    }

    // Get all messages from the cause chain
    val relevantMessages = ExceptionUtils.getThrowables(throwable)
        // Exclude empty or null messages
        .mapNotNull { it.message }
        .filter { it.isNotBlank() }
        .map {
            it.replace("([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*Exception: ".toRegex(), "")
                .replace("^Error while running command [^:]+: ".toRegex(), "")
        }

    // Remove duplicates by comparing with previous element
    val uniqueMessages = mutableListOf<String>()
    // Removes only adjacent repeats, so A, B, A keeps all three messages.
    var previous: String? = null
    relevantMessages.forEach { current ->
        if (current != previous) {
            uniqueMessages.add(current)
            previous = current
        }
    }

    // Join all relevant messages
    return uniqueMessages.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: throwable.message ?: ""
}

/**
 * Main entry point for the Cirya CLI application.
 *
 * Runs the CLI with the given command-line arguments. Nailgun exit exceptions
 * are rethrown; any other failure prints its error messages and exits with status 1.
 *
 * @param args Command-line arguments
 */
fun main(args: Array<String>) {
    try {
        // The arguments are expanded before picocli parses them, so the inserted "--" or "-h" is
        // already in place.
        CommandLine.run(CiryaCli(), *CiryaCli.expandArgs(args))
    } catch (th: Throwable) {
        // A Nailgun exit found anywhere in the chain is rethrown, so the exit it carries is passed
        // on unchanged instead of being printed as an error.
        val ngException = extractNGExitException(th)
        if (ngException != null) {
            throw ngException
        }
        System.err.println(getErrorMessage(th))
        System.exit(1)
    }
}
