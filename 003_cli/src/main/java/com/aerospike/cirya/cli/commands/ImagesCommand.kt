/*
 * Prints the images registered for the current cluster's group as a tab-separated table under a
 * header row.
 */
package com.aerospike.cirya.cli.commands

import picocli.CommandLine

@CommandLine.Command(
    name = "images",
    description = ["List registered images available to the cluster."],
    footer = ["", "Examples:",
        "  cirya images"]
)
class ImagesCommand : CommandBase() {
    override fun run() {
        println("Name\tTags\tID")

        // Each row is the name, the tags joined with commas, and the id, for example name,
        // 16.04,latest, id.
        containerGroupApi.images(clusterApi.cluster(clusterId).group).forEach {
            val msg = sequence {
                yield(it.name)
                yield('\t')

                yield(it.tags.joinToString(","))
                yield('\t')

                yield(it.id)
            }.joinToString(separator = "")
            println(msg)
        }
    }
}
