/*
 * Serves the cluster's nodes over HTTP under /nodes: listing and lookup, script runs, service
 * lifecycle actions, file transfer and port endpoint lookup. Every handler gets a ClusterService
 * from the provider, turns the caller's published node ids into NodeMetadata through
 * nodeMetadataToNode, and hands that metadata to the cluster service. Results keyed by metadata
 * are mapped back to published ids or to Node objects before they are returned. The form-encoded
 * handlers and publicEndpoints run their ids through extractNodeIds, so "a,b" and repeated fields
 * both work, while the other JSON handlers use the ids exactly as sent. Single-node handlers throw
 * NotFoundException, which JAX-RS turns into a 404, when the id does not resolve to a container.
 */
package com.aerospike.cirya.server.service.node

import com.aerospike.cirya.cluster.ClusterService
import io.swagger.annotations.Api
import java.io.File
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import org.jclouds.compute.domain.ExecResponse
import org.jclouds.compute.domain.NodeMetadata

/**
 * Handlers never store the ClusterService; each call asks the Provider again, so this singleton
 * keeps no cluster service between requests.
 */
@Suppress("unused")
@Api("node")
@Path("/nodes")
@Singleton
class NodeWebService @Inject constructor(
        private val clusterServiceProvider: Provider<ClusterService>,
        private val nodeMetadataToNode: NodeMetadataToNode) {

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    fun nodes(): List<Node> =
            clusterServiceProvider.get().containers.map { nodeMetadataToNode.apply(it) }


    @POST
    @Path("/query")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun nodesByIds(@FormParam("nodeIds")nodeIds: List<String>): Map<String, Node?> {
        // Split before lookup, so nodeIds=a,b&nodeIds=c becomes [a, b, c].
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        // The liberal lookup yields a map with nullable values, and an id that resolves to no
        // metadata keeps a null value instead of failing the request.
        return nodeMetadataToNode.idsToNodeMetadataLiberal(clusterServiceProvider.get(), nodeIdsNormalized).mapValues {
            it.value?.let { metadata -> nodeMetadataToNode.apply(metadata) }
        }
    }

    @GET
    @Path("/{nodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    fun node(@PathParam("nodeId") nodeId: String): Node {
        // Path ids are published ids, and getContainers is keyed by the internal form, so the id
        // is translated first and that same key is used to read the result.
        val internalId = nodeMetadataToNode.internalId(nodeId)
        val clusterService = clusterServiceProvider.get()
        val metadata = clusterService.getContainers(setOf(internalId))[internalId] ?: throw NotFoundException()
        return nodeMetadataToNode.apply(metadata)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/appIds")
    fun appIds(nodeIds: List<String>): Map<String, String> {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds)
        // appIds returns entries keyed by NodeMetadata, so each key is converted back to its
        // published id for the caller.
        return clusterService.appIds(nmds.values.toSet()).mapKeys { (k, _) ->
            nodeMetadataToNode.publishedId(k)
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/")
    fun destroyNodes(nodeIds: Set<String>) {
        val clusterService = clusterServiceProvider.get()
        // Only ids that resolve to metadata are destroyed; the set removes repeated entries first.
        clusterService.destroyContainers(nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds).values.toSet())
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{nodeId}/scripts")
    fun runScriptOnNode(@PathParam(value = "nodeId") nodeId: String,
                        @QueryParam(value = "runAsRoot") runAsRoot: Boolean,
                        script: String): ExecResponse {
        val internalId = nodeMetadataToNode.internalId(nodeId)
        val clusterService = clusterServiceProvider.get()
        val node = clusterService.getContainers(setOf(internalId))[internalId] ?: throw NotFoundException()
        // The script runs once, on a one-element set holding just this node.
        val responses = clusterService.runScript(setOf(node), script, runAsRoot)
        // The response map is keyed by the same NodeMetadata that was passed in, and runScript is
        // expected to return an entry for it.
        return responses[node]!!
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/scripts")
    fun runScript(@FormParam("nodeIds")nodeIds: List<String>,
                  @FormParam("runAsRoot")runAsRoot: Boolean,
                  @FormParam("script") script: String): Map<String, ExecResponse> {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val clusterService = clusterServiceProvider.get()
        // Converting to a set removes repeated ids, so "a,a" runs the script on node a once and
        // yields one response entry.
        val idToNmdMap: Map<String, NodeMetadata> = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized.toSet())
        val responses = clusterService.runScript(idToNmdMap.values.toSet(), script, runAsRoot)
        // The response is keyed by the caller's ids, looking up each id's metadata in the map that
        // runScript returned.
        return idToNmdMap.mapValues { responses[it.value]!! }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/status")
    fun serviceStatus(@FormParam("nodeIds") nodeIds: List<String>): Map<String, Boolean> {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val clusterService = clusterServiceProvider.get()
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized.toSet())
        val statuses = clusterService.isServiceRunning(idToNmdMap.values.toSet())
        // Any node missing from the status map is reported as false, so every resolved id has a
        // Boolean in the response.
        return idToNmdMap.mapValues { statuses[it.value] ?: false }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/start")
    fun startService(@FormParam("nodeIds") nodeIds: List<String>) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized).values.toSet()
        // The plain form passes no start parameters; the parameterized variant below supplies
        // them.
        clusterService.start(nmds, emptyMap())
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/service/start/parameterized")
    fun startServiceParameterized(nodeIdsWithParams: NodeIdsWithParams) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsWithParams.nodeIds).values.toSet()
        // A request body with null params starts the service the same way as the form endpoint
        // does.
        clusterService.start(nmds, nodeIdsWithParams.params ?: emptyMap())
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/stop")
    fun stopService(nodeIds: List<String>) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds).values.toSet()
        // stop and abort take the same id list without comma splitting, because they accept a JSON
        // array.
        clusterService.stop(nmds)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/abort")
    fun abortService(nodeIds: List<String>) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds).values.toSet()
        clusterService.abort(nmds)
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/restart")
    fun restartService(@FormParam("nodeIds") nodeIds: List<String>,
                       @FormParam("abort")abort: Boolean) {
        val clusterService = clusterServiceProvider.get()

        val nodeIdsNormalized = extractNodeIds(nodeIds)

        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized).values.toSet()
        // The abort flag picks how the service is brought down, by stop or by abort, and start
        // then runs on the same nodes in either case.
        if (!abort) {
            clusterService.stop(nmds)
        } else {
            clusterService.abort(nmds)
        }
        clusterService.start(nmds, emptyMap())
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/restart/parameterized")
    fun restartServiceParameterized(nodeIdsWithParams: NodeIdsWithParams,
                                    @QueryParam("abort")abort: Boolean) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsWithParams.nodeIds).values.toSet()
        // Same sequence as restartService, except abort comes from the query string and start
        // parameters come from the body.
        if (!abort) {
            clusterService.stop(nmds)
        } else {
            clusterService.abort(nmds)
        }
        clusterService.start(nmds, nodeIdsWithParams.params ?: emptyMap())
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/reconfigure")
    fun reconfigureService(@FormParam("nodeIds") nodeIds: List<String>,
                           @FormParam("abort") abort: Boolean) {
        val clusterService = clusterServiceProvider.get()
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized).values.toSet()
        // The abort flag goes to reconfigure unchanged; this handler makes no stop or start calls
        // of its own.
        clusterService.reconfigure(nmds, abort, emptyMap())
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/reconfigure/parameterized")
    fun reconfigureServiceParameterized(nodeIdsWithParams: NodeIdsWithParams,
                                        @QueryParam("abort")abort: Boolean) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsWithParams.nodeIds).values.toSet()
        clusterService.reconfigure(nmds, abort, nodeIdsWithParams.params ?: emptyMap())
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/reinstall")
    fun reinstallService(@FormParam("nodeIds") nodeIds: List<String>,
                         @FormParam("archivePath") archivePath: String?,
                         @FormParam("abort") abort: Boolean) {
        val clusterService = clusterServiceProvider.get()
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized).values.toSet()
        // archivePath is optional; a missing form field is passed on as null.
        clusterService.reinstall(nmds, abort, emptyMap(), archivePath)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/service/reinstall/parameterized")
    fun reinstallServiceParameterized(nodeIdsWithParams: NodeIdsWithParams,
                                      @QueryParam("archivePath") archivePath: String?,
                                      @QueryParam("abort") abort: Boolean) {
        val clusterService = clusterServiceProvider.get()
        val nodeIds = nodeIdsWithParams.nodeIds
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds).values.toSet()
        // A missing params field becomes an empty map, the same value the form variant always
        // sends.
        clusterService.reinstall(nmds, abort, nodeIdsWithParams.params ?: emptyMap(), archivePath)
    }

    @GET
    @Path("/{nodeId}/files")
    fun getFile(@PathParam(value = "nodeId") nodeId: String,
                @QueryParam(value = "src")sourcePath: String,
                @QueryParam(value = "dest")destPath: String) {
        val internalId = nodeMetadataToNode.internalId(nodeId)
        val clusterService = clusterServiceProvider.get()
        val node = clusterService.getContainers(setOf(internalId))[internalId] ?: throw NotFoundException()
        // Both paths come from the query string and go to the cluster service as they are; the
        // handler returns nothing, so a successful call answers with an empty response.
        clusterService.getFile(node, sourcePath, destPath)
    }

    @POST
    @Path("/{nodeId}/files")
    fun putFile(@PathParam(value = "nodeId") nodeId: String,
                @QueryParam(value = "src")sourcePath: String,
                @QueryParam(value = "dest")destPath: String) {
        val internalId = nodeMetadataToNode.internalId(nodeId)
        val clusterService = clusterServiceProvider.get()
        val node = clusterService.getContainers(setOf(internalId))[internalId] ?: throw NotFoundException()
        // sourcePath is wrapped as a java.io.File, so it names a path on the machine running this
        // server, and it is copied to destPath on the one resolved node.
        clusterService.copyFile(setOf(node), File(sourcePath), destPath)
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/ports/{port}")
    fun publicEndpoints(nodeIds: List<String>,
                        @PathParam(value = "port")port: Int): Map<String, Endpoint> {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val clusterService = clusterServiceProvider.get()
        val idToNmdMap = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIdsNormalized)
        // Bindings are fetched for all resolved nodes in one call and are keyed by NodeMetadata.
        val portBindings = clusterService.getPortBindings(idToNmdMap.values.toSet())
                .mapValues {
                    // Only bindings whose private port matches the requested one are kept. For
                    // example, a request for 3000 keeps 3000→32768 and drops 8080→32769.
                    it.value.filter { it.privatePort() == port  }
                }
                .mapValues { (_, ports) ->
                    if (ports.isNotEmpty()) {
                        // When several bindings match, the first one is used. A node with no match
                        // maps to null here, which triggers the fallback when the response is
                        // built.
                        val first = ports.first()
                        Endpoint(first.ip(), first.publicPort())
                    } else {
                        null
                    }
                }

        // Nodes without a binding for the port fall back to their first public address
        return idToNmdMap.mapValues {
            // The fallback takes the first public address and sets the public port equal to the
            // requested port. It relies on the node having at least one public address.
            portBindings[it.value] ?: Endpoint(it.value.publicAddresses.first(), port)
        }
    }

    // Accepts both repeated ids and comma-separated lists, dropping empty entries
    private fun extractNodeIds(nodeIds: List<String>) = nodeIds
        .flatMap { it.split(",") }
        .filter(String::isNotEmpty)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{nodeId}/ports/{port}")
    fun publicEndpointForNode(@PathParam(value = "nodeId")nodeId: String,
                              @PathParam(value = "port")port: Int): Endpoint {
        val clusterService = clusterServiceProvider.get()
        val internalId = nodeMetadataToNode.internalId(nodeId)
        val node = clusterService.getContainers(setOf(internalId))[internalId] ?: throw NotFoundException()
        // Same rule as publicEndpoints for one node: the first binding whose private port matches
        // gives ip and public port. With no match, or no binding entry for the node, the result is
        // the first public address with the requested port unchanged.
        return clusterService.getPortBindings(setOf(node))[node]?.filter { it.privatePort() == port }?.map {
            Endpoint(it.ip(), it.publicPort())
        }?.firstOrNull() ?: Endpoint(node.publicAddresses.first(), port)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/configParams/reset")
    fun resetConfigParams(nodeIds: List<String>) {
        val clusterService = clusterServiceProvider.get()
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, nodeIds).values.toSet()
        // Ids here are not comma-split, and an id that does not resolve is left out of the set
        // that is reset.
        clusterService.resetConfigParams(nmds)
    }
}
