/*
 * Converts jclouds NodeMetadata into the server's Node view, and maps published node ids back to
 * NodeMetadata. A published id is the group and the node id joined by a colon. internalId strips
 * the part up to the first colon and clusterId keeps it, so together they undo publishedId. apply
 * reads start time, image name, raw flag and port bindings from a ClusterService obtained on each
 * call.
 */
package com.aerospike.cirya.server.service.node

import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.infrastructure.CloudCredentialsProvider
import org.apache.commons.lang3.tuple.Pair
import org.jclouds.compute.domain.NodeMetadata
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.function.Function
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.NotFoundException

@Singleton
class NodeMetadataToNode @Inject
constructor(
    private val clusterServiceProvider: Provider<ClusterService>,
    private val cloudCredentialsProvider: Provider<CloudCredentialsProvider>
) : Function<NodeMetadata, Node> {

    // Removes a non-empty leading run of non-colon characters plus its colon, e.g. "web:abc:1"
    // becomes "abc:1"; an id without a colon, or one starting with a colon, is returned unchanged.
    private val internalIdRe = Regex("^[^:]+:")
    // Captures the text before the first colon, e.g. "web:abc:1" becomes "web"; without a match
    // replace returns the whole input.
    private val clusterIdRe = Regex("(^[^:]+):.*")

    override fun apply(nmd: NodeMetadata): Node {
        val clusterService = clusterServiceProvider.get()
        val startTime = clusterService.getStartTime(nmd)
        val portBindings = clusterService.getPortBindings(setOf(nmd))
        // Keys are private ports and values are public ip/port endpoints; a repeated private port
        // keeps its last binding. A node absent from the bindings gives null, which becomes an
        // empty map below.
        val bindings = portBindings[nmd]?.map { it.privatePort() to Endpoint(it.ip(), it.publicPort()) }?.toMap()
        val cred = nmd.credentials
        return Node(
            publishedId(nmd),
            nmd.name,
            nmd.hostname,
            nmd.hostname,
            nmd.group,
            nmd.status,
            !clusterService.isRaw(nmd),
            startTime.format(DateTimeFormatter.ISO_DATE_TIME),
            nmd.hardware,
            clusterService.getImageName(nmd),
            nmd.operatingSystem,
            nmd.loginPort,
            Credentials(cred.user,
                if (cred.optionalPassword.isPresent) cred.optionalPassword.get() else null,
                if (cred.optionalPrivateKey.isPresent) getPrivateKeyFile(nmd).absolutePath else null
            ),
            nmd.publicAddresses.toList(),
            nmd.privateAddresses.toList(),
            bindings ?: mapOf()
        )
    }

    // Any exception from the provider, including a failed get, falls back to the user metadata
    // path; throws if that entry is also missing.
    private fun getPrivateKeyFile(nmd: NodeMetadata): File {
        // get private key, falling back to the path stored in the node's user metadata
        return try {
            val cloudCredentialsProvider = cloudCredentialsProvider.get()
            cloudCredentialsProvider.getPrivateKeyFile(nmd.credentials.optionalPrivateKey.get())
        } catch (e: Exception) {
            File(nmd.userMetadata["private-key-file"]
                ?: throw Exception("private key file not found.")
            )
        }
    }


    // Unknown ids map to null instead of failing; keys keep input order, and duplicate ids
    // collapse.
    fun idsToNodeMetadataLiberal(clusterService: ClusterService, nodeIds: Collection<String>): Map<String, NodeMetadata?> {
        val internalNodeIds = nodeIds.map { internalId(it) }.toSet()
        val result = LinkedHashMap<String, NodeMetadata?>()
        val idToNmdMap = clusterService.getContainers(internalNodeIds)
            .filter { it.value != null }

        for (nodeId in nodeIds) {
            result[nodeId] = idToNmdMap[internalId(nodeId)]
        }
        return result
    }

    // Each lookup carries the cluster prefix as a hint; the first id that is not found aborts the
    // call with NotFoundException.
    fun idsToNodeMetadata(clusterService: ClusterService, nodeIds: Collection<String>): Map<String, NodeMetadata> {
        val internalNodeIds = nodeIds.map {
            Pair.of(internalId(it), clusterId(it))
        }.toSet()
        val result = LinkedHashMap<String, NodeMetadata>()
        val idToNmdMap = clusterService.getContainersWitHint(internalNodeIds)
            .filter { it.value != null }

        for (nodeId in nodeIds) {
            if (idToNmdMap.containsKey(internalId(nodeId)) && idToNmdMap[internalId(nodeId)] != null) {
                result[nodeId] = idToNmdMap[internalId(nodeId)]!!
            } else {
                throw NotFoundException("Node $nodeId not found")
            }
        }
        return result
    }

    fun publishedId(nodeMetadata: NodeMetadata): String =
        "${nodeMetadata.group}:${nodeMetadata.id}"

    fun internalId(externalId: String): String {
        return internalIdRe.replace(externalId, "")
    }

    fun clusterId(externalId: String): String {
        return clusterIdRe.replace(externalId, "$1")
    }

}
