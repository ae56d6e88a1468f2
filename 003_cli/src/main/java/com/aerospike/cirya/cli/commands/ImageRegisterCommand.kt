/*
 * Checks a Dockerfile path and an optional context directory, then registers an image under the
 * given name and version for the current cluster's group. Paths are resolved first and the
 * cluster's group is looked up. Any failed file or directory check exits with status 1 before
 * registerImage is reached.
 */
package com.aerospike.cirya.cli.commands

import java.io.File

import picocli.CommandLine

@CommandLine.Command(
    name = "image-register",
    description = ["Register a docker image for use with the cluster."],
    footer = ["", "Examples:",
        "  cirya image-register -n aerospike/acc-ubuntu -f docker/Dockerfile-acc-ubuntu -v 16.04",
        "  cirya image-register -n aerospike/server-ubuntu -f docker/Dockerfile-server-ubuntu -c docker"]
)
class ImageRegisterCommand : CommandBase() {
    @CommandLine.Option(
        names = ["--dockerfile", "-f"],
        description = ["Path to the docker file. Defaults to <context directory>/Dockerfile"]
    )
    var dockerFile: File? = null

    @CommandLine.Option(
        names = ["--context-dir", "-c"], description = ["Path to the docker context directory.",
            "Files referred to by the docker file will be picked from here.",
            "If not specified empty context directory will be used to build the image."]
    )
    var dockerContext: File? = null

    @CommandLine.Option(
        names = ["--name", "-n"], description = ["The image name."],
        required = true
    )
    var name: String? = null

    @CommandLine.Option(
        names = ["--version", "-v"], description = ["The image version."],
        showDefaultValue = CommandLine.Help.Visibility.ALWAYS
    )
    lateinit var version: String

    /**
     * version defaults to "latest" and is replaced when --version is given.
     */
    init {
        version = "latest"
    }

    override fun run() {
        // Both paths go through resolveFile before any check; an option that was not given stays
        // null.
        dockerFile = dockerFile?.let { resolveFile(it) }
        dockerContext = dockerContext?.let { resolveFile(it) }
        var dockerfile = dockerFile
        val dockercontext = dockerContext

        println("Building image. Please wait ...")
        val cluster = clusterApi.cluster(clusterId)
        val groupId = cluster.group

        // Without a context directory, an explicit Dockerfile that exists as a file is required.
        if (dockercontext == null) {
            if (dockerfile != null) {
                if (!dockerfile.isFile) {
                    System.err.println("Need a valid docker file.")
                    System.exit(1)
                }
            } else {
                System.err.println("Need a valid docker file.")
                System.exit(1)
            }
        } else {
            if (!dockercontext.isDirectory) {
                System.err.println("Need a valid docker context directory.")
                System.exit(1)
            }
            // With a context directory, a missing -f falls back to <context>/Dockerfile, so -c
            // docker uses docker/Dockerfile.
            if (dockerfile == null) {
                dockerfile = File(dockercontext, "Dockerfile")
            }
        }

        // Repeats the file check so a defaulted Dockerfile is verified too. The !! relies on each
        // earlier branch either assigning dockerfile or exiting.
        if (!dockerfile!!.isFile) {
            System.err.println("File " + dockerfile + " not found.")
            System.exit(1)
        }

        // Absolute paths are passed, and the context is sent as null when none was given.
        containerGroupApi.registerImage(groupId, name, dockerfile.absoluteFile.absolutePath,
            dockercontext?.absoluteFile?.absolutePath, version)
        println("Image registered.")
    }
}
