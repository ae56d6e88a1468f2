package com.aerospike.cirya.server.service.aerospike

import com.aerospike.cirya.aerospike.AerospikeService
import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.server.service.node.NodeMetadataToNode
import io.swagger.annotations.Api
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

/**
 * Services are fetched from their providers on every request rather than held from construction.
 */
@Api("aerospike")
@Path("/aerospike")
@Singleton
class AerospikeWebService @Inject constructor(
    private val aerospikeServiceProvider: Provider<AerospikeService>,
    private val clusterServiceProvider: Provider<ClusterService>,
    private val nodeMetadataToNode: NodeMetadataToNode
) {

    private fun extractNodeIds(nodeIds: List<String>): List<String> {
        // Each query value may hold a comma-separated list, and blank pieces are dropped. For
        // example, ["a,b", "", "c,"] becomes ["a", "b", "c"].
        return nodeIds.map { it.split(",") }.flatten().filter { it.isNotEmpty() }
    }

    @GET
    @Path("/aerospike-nodeIds")
    @Produces(MediaType.APPLICATION_JSON)
    fun aerospikeNodeIds(@QueryParam("nodesIds") nodeIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int): Map<String, String?> {
        // For each node id, translate to node metadata
        val clusterService = this.clusterServiceProvider.get()
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // Only the "node" info name is requested. The node metadata are deduplicated with toSet,
        // so ids that resolve to the same metadata are queried once and share the result.
        val info = this.aerospikeServiceProvider.get().getAsInfoOptimistic(idToNmdMap.values.toSet(), timeoutMillis, "node")
        // The first key under the "node" entry is taken as that node's aerospike id. The value is
        // null when no info came back for that node.
        return idToNmdMap.entries.associate { (nodeId, nmd) ->
            nodeId to info[nmd]?.get("node")?.keys?.first()
        }
    }

    /**
     * Aerospike ids are matched case-insensitively by lowercasing both sides. A requested id with
     * no match maps to null. If two nodes report the same aerospike id, the later entry wins.
     */
    @GET
    @Path("/nodeIds")
    @Produces(MediaType.APPLICATION_JSON)
    fun nodeIdsFromAerospikeIds(@QueryParam("clusterId") clusterId: String, @QueryParam("aerospikeIds") asIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int): Map<String, String?> {
        // Convert the aerospike ids to node ids via the node metatadata
        val clusterService = this.clusterServiceProvider.get()

        // Get the cluster's node metadata
        val nmds = clusterService.getContainers(clusterId)
        // Convert the node metadatas to a list of node ids
        val ids = nmds.map(nodeMetadataToNode::publishedId)

        // Get the aerospike ids for all those node ids
        val asdToNodeIds = aerospikeNodeIds(ids, timeoutMillis).entries.filter { it.value != null }.associate { it.value!!.toLowerCase() to it.key }
        // Map each requested aerospike id to its node id, if known
        return asIds.associate { it to asdToNodeIds[it.toLowerCase()] }
    }

    /**
     * Each requested id maps to the info found for its metadata, or to null when there is none.
     */
    @GET
    @Path("/asinfo")
    @Produces(MediaType.APPLICATION_JSON)
    fun asinfo(@QueryParam("nodesIds") nodeIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int, @QueryParam("names") names: List<String>): Map<String, Map<String, Map<String, String>>?> {
        val clusterService = this.clusterServiceProvider.get()
        // For each node id, translate to node metadata
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // Query the requested info names for each node id
        return this.aerospikeServiceProvider.get().getAsInfo(idToNmdMap.values.toSet(), timeoutMillis, *names.toTypedArray()).let {info ->
            idToNmdMap.entries.associate { (nodeId, nmd) ->
                // Return the info obtained for this node
                nodeId to info[nmd]
            }
        }
    }

    @GET
    @Path("/asinfo-optimistic")
    @Produces(MediaType.APPLICATION_JSON)
    fun asinfoOptimistic(@QueryParam("nodesIds") nodeIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int, @QueryParam("names") names: List<String>): Map<String, Map<String, Map<String, String>>?> {
        val clusterService = this.clusterServiceProvider.get()
        // For each node id, translate to node metadata
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // Query the requested info names for each node id
        return this.aerospikeServiceProvider.get().getAsInfoOptimistic(idToNmdMap.values.toSet(), timeoutMillis, *names.toTypedArray()).let {info ->
            idToNmdMap.entries.associate { (nodeId, nmd) ->
                // Return the info obtained for this node
                nodeId to info[nmd]
            }
        }
    }

    /**
     * Each node maps to its raw per-name strings, or to null when no info was returned for it.
     */
    @GET
    @Path("/asinfo/raw")
    @Produces(MediaType.APPLICATION_JSON)
    fun asinfoRaw(@QueryParam("nodesIds") nodeIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int, @QueryParam("names") names: List<String>): Map<String, Map<String, String>?> {
        val clusterService = this.clusterServiceProvider.get()
        // For each node id, translate to node metadata
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // Query the requested info names for each node id
        return this.aerospikeServiceProvider.get().getAsInfoRaw(idToNmdMap.values.toSet(), timeoutMillis, *names.toTypedArray()).let {info ->
            idToNmdMap.entries.associate { (nodeId, nmd) ->
                // Return the info obtained for this node
                nodeId to info[nmd]
            }
        }
    }

    @GET
    @Path("/asinfo-optimistic/raw")
    @Produces(MediaType.APPLICATION_JSON)
    fun asinfoRawOptimistic(@QueryParam("nodesIds") nodeIds: List<String>, @QueryParam("timeoutMillis") timeoutMillis: Int, @QueryParam("names") names: List<String>): Map<String, Map<String, String>?> {
        val clusterService = this.clusterServiceProvider.get()
        // For each node id, translate to node metadata
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // Query the requested info names for each node id
        return this.aerospikeServiceProvider.get().getAsInfoRawOptimistic(idToNmdMap.values.toSet(), timeoutMillis, *names.toTypedArray()).let {info ->
            idToNmdMap.entries.associate { (nodeId, nmd) ->
                // Return the info obtained for this node
                nodeId to info[nmd]
            }
        }
    }

    @GET
    @Path("/principals")
    @Produces(MediaType.APPLICATION_JSON)
    fun principals(@QueryParam("clusterId") clusterId: String): Set<String> {
        // Principals are converted to node ids, and duplicates collapse in the returned set.
        return this.aerospikeServiceProvider.get().getAsdPrincipal(clusterId).map { nodeMetadataToNode.apply(it) }.map { it.id }.toSet()
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cluster/{clusterId}/namespaces/{namespace}/roster")
    fun rosterSet(@PathParam("clusterId") clusterId: String, @PathParam("namespace") namespace: String, roster: List<String>) {
        // A roster entry may be a comma-separated list of node ids, so it is expanded before
        // lookup.
        extractNodeIds(roster).let {rosterExpanded ->
            val rosterNmds = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), rosterExpanded).values.toSet()
            // The roster is sent as a set of node metadata, so duplicate ids collapse into one
            // member.
            aerospikeServiceProvider.get().rosterSet(clusterId, namespace, rosterNmds)
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cluster/{clusterId}/namespaces/{namespace}/roster")
    fun rosterGet(@PathParam("clusterId") clusterId: String, @PathParam("namespace") namespace: String, @QueryParam("timeout") timeoutMillis: Int): Map<String, String> {
        val nmds = clusterServiceProvider.get().getContainers(clusterId)
        // For namespace "test" this is "roster:namespace=test". The same string is the key used to
        // read each node's reply.
        val command = "roster:namespace=$namespace"
        // Results are re-keyed from node metadata to published node ids. A node whose reply lacks
        // the command maps to "" rather than null.
        return aerospikeServiceProvider.get().getAsInfoRaw(nmds, timeoutMillis, command).entries
            .associate { (key, value) -> nodeMetadataToNode.publishedId(key) to value }
            .mapValues { (_, v) -> v[command] ?: "" }
    }
}
