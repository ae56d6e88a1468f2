/*
 * Prints the container group of the current cluster. The cluster's group id comes from clusterApi,
 * the group itself from containerGroupApi, and the group's type decides the rest of the output.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.client.model.ContainerConfigGroup
import picocli.CommandLine.Command

@Command(name = "group-inspect", description = ["Inspect the container group associated with the cluster."],
    footer = ["", "Examples:", "  cirya -c dc1 group-inspect"])
class ContainerGroupInspectCommand : CommandBase() {
    override fun run() {
        val cluster = clusterApi.cluster(clusterId)
        val groupId = cluster.group
        val group = containerGroupApi.group(groupId)
        println("Group: $groupId")
        // Only the CONTAINER type prints as docker and needs a second call to fetch the endpoint.
        // Every other type prints as raw.
        if (group.type == ContainerConfigGroup.TypeEnum.CONTAINER) {
            val endpoint = containerGroupApi.endpoint(groupId)
            println("Type: docker")
            println("Docker endpoint: $endpoint")
        } else {
            println("Type: raw")
        }
    }
}
