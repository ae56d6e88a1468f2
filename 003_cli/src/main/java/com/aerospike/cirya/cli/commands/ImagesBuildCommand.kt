/*
 * Collects the id of every cluster from clusterApi.clusters() and passes them all to
 * registerConfiguredImages in one call, printing a message before and after.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "image-build",
    description = ["Build images for all configured clusters as long as there is an image file specified."],
    footer = ["", "Examples:",
        "  cirya image-build"]
)
class ImagesBuildCommand : CommandBase() {
    override fun run() {
        println("Building images. Please wait ...")
        val allClusterIds = clusterApi.clusters().clusters.keys.toList()
        clusterApi.registerConfiguredImages(allClusterIds)
        println("Images built and registered.")
    }
}
