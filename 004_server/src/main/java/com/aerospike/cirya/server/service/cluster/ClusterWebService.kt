/*
 * Exposes cluster management over HTTP as JSON under /clusters. It covers listing configured
 * clusters, listing and launching nodes, running scripts, controlling services, registering images
 * and resetting config params. Every endpoint gets a ClusterService from the injected Provider on
 * each call, then hands the work to it. Node metadata coming back from the service goes through
 * NodeMetadataToNode, either as a full Node or as a published id. As a result, callers see nodes
 * keyed by those ids rather than by raw metadata. The class keeps no state beyond its two injected
 * dependencies.
 */
package com.aerospike.cirya.server.service.cluster

import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.config.ClustersConfig
import com.aerospike.cirya.generic.GenericClusterConfig
import com.aerospike.cirya.server.service.node.Node
import com.aerospike.cirya.server.service.node.NodeDetailed
import com.aerospike.cirya.server.service.node.NodeMetadataToNode

import io.swagger.annotations.Api

import java.io.File
import java.util.Locale

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.validation.constraints.Null
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

import org.jclouds.compute.domain.ExecResponse

/**
 * One instance serves all requests, and the service is fetched through the Provider inside each
 * method rather than stored.
 */
@Api("cluster")
@Path("/clusters")
@Singleton
class ClusterWebService @Inject constructor(
        private val clusterServiceProvider: Provider<ClusterService>,
        private val nodeMetadataToNode: NodeMetadataToNode
) {

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    fun clusters(): ClustersConfig {
        return clusterServiceProvider.get().listClusters()
    }

    @GET
    @Path("/ids")
    @Produces(MediaType.APPLICATION_JSON)
    fun clusterIds(): List<String> {
        val config = clusterServiceProvider.get().listClusters()
        // The ids are the keys of the configured clusters map, in that map's iteration order.
        return config.clusters.keys.toList()
    }

    @GET
    @Path("/{clusterId}")
    @Produces(MediaType.APPLICATION_JSON)
    fun cluster(@PathParam("clusterId") clusterId: String)
            : GenericClusterConfig {
        val config = clusterServiceProvider.get().listClusters()
        val clusterConfig = config.clusters[clusterId]
        // An unknown cluster id throws NotFoundException, which JAX-RS turns into a 404 response.
        return clusterConfig ?: throw NotFoundException()
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/nodes")
    fun nodes(@PathParam("clusterId") clusterId: String): List<Node> {
        // Passes true as the second argument to getContainers, while nodeIds, appIds and
        // resetConfigParams use the one-argument form.
        return clusterServiceProvider.get().getContainers(clusterId, true)
                .map { nodeMetadataToNode.apply(it) }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/nodes/detailed")
    fun nodesDetailed(@PathParam("clusterId") clusterId: String)
            : List<NodeDetailed> {
        val clusterService = clusterServiceProvider.get()
        val nmds = clusterService.getContainers(clusterId, true)
        // App ids and service statuses are each fetched once for the whole node list and keyed by
        // the same metadata objects, so the loop below only does map lookups.
        val nodeToAppIds = clusterService.appIds(nmds)
        val serviceStatuses = clusterService.isServiceRunning(nmds)
        return nmds.map {
            val node = nodeMetadataToNode.apply(it)
            // A node absent from the app id map gets a null appId rather than failing.
            val appId: String? = nodeToAppIds[it]
            // Comparing with true turns a missing or null status into false.
            val serviceRunning: Boolean = serviceStatuses[it] == true
            NodeDetailed(node, appId, serviceRunning)
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/nodeIds")
    fun nodeIds(@PathParam("clusterId") clusterId: String): List<String> {
        // Each metadata entry is converted to a full Node only to read its id.
        return clusterServiceProvider.get().getContainers(clusterId)
                .map { nodeMetadataToNode.apply(it) }
                .map { it.id }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/appIds")
    fun appIds(@PathParam("clusterId") clusterId: String)
            : Map<String, String> {
        val clusterService = clusterServiceProvider.get()
        val allContainers = clusterService.getContainers(clusterId)
        val map = clusterService.appIds(allContainers)
        // Keys are re-mapped from metadata to published ids with associate, so if two entries
        // share a published id, the later one wins.
        return map.entries.associate { nodeMetadataToNode.publishedId(it.key) to it.value }
    }

    @POST
    @Path("/{clusterId}/translate/appIds")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun appIdsToNodeIds(@PathParam("clusterId") clusterId: String,
                        appIds: List<String>): Map<String, String?> {
        val clusterService = clusterServiceProvider.get()
        val nmds = clusterService.getContainers(clusterId)
        val map = clusterService.appIds(nmds)
        // Builds the same published-id to app-id map that the appIds endpoint returns.
        val nodeIdsToAppIds = map.entries.associate { nodeMetadataToNode.publishedId(it.key) to it.value }
        // app ids are matched case-insensitively
        val allAppIdsToNodeIds = nodeIdsToAppIds.entries
                .filter { it.value != null }
                .associate { it.value.lowercase(Locale.getDefault()) to it.key }

        // Each requested id keeps its original spelling as the key. With the map above, ["APPX",
        // "other"] yields {"APPX": n1, "other": null}.
        return appIds.associateWith { allAppIdsToNodeIds[it.lowercase(Locale.getDefault())] }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/nodes")
    fun launch(@PathParam("clusterId") clusterId: String,
               @QueryParam("count") count: Int): List<Node> {
        // count comes from the query string, and each launched node's metadata is returned as a
        // Node.
        return clusterServiceProvider.get().launch(clusterId, count)
                .map { nodeMetadataToNode.apply(it) }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/nodes/parameterized")
    fun launchParameterized(@PathParam("clusterId") clusterId: String,
                            @QueryParam("count") count: Int,
                            params: Map<String, Any>): List<Node> {
        // Same as launch, but the JSON body is passed through as launch parameters.
        return clusterServiceProvider.get().launch(clusterId, count, params)
                .map { nodeMetadataToNode.apply(it) }
    }

    @DELETE
    @Path("/{clusterId}/nodes")
    fun destroyNodes(@PathParam("clusterId") clusterId: String) {
        // Destroys the whole cluster's nodes; no per-node selection is offered.
        clusterServiceProvider.get().destroyCluster(clusterId)
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/scripts")
    fun runScript(@PathParam("clusterId") clusterId: String,
                  @QueryParam("runAsRoot") runAsRoot: Boolean,
                  script: String
    ): Map<String, ExecResponse> {
        val responses = clusterServiceProvider.get()
                .runScript(clusterId, script, runAsRoot)
        // Script results are keyed by the Node id of the node that ran them.
        return responses.entries.associate { nodeMetadataToNode.apply(it.key).id to it.value }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/services/start")
    fun startService(@PathParam("clusterId") clusterId: String,
                     startParams: Map<String, Any>) {
        // The JSON body is handed to start unchanged as the service start parameters.
        clusterServiceProvider.get().start(clusterId, startParams)
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/services/stop")
    fun stopService(@PathParam("clusterId") clusterId: String) {
        clusterServiceProvider.get().stop(clusterId)
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/services/abort")
    fun abortService(@PathParam("clusterId") clusterId: String) {
        clusterServiceProvider.get().abort(clusterId)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/images")
    fun registerConfiguredImages(clusterIds: Set<String>) {
        val clusterService = clusterServiceProvider.get()
        // The JSON body is a set, so a cluster id sent twice is registered once.
        clusterService.registerConfiguredImages(clusterIds)
    }

    @POST
    @Path("/{clusterId}/images")
    fun registerImage(@PathParam("clusterId") clusterId: String,
                      @QueryParam("name") name: String,
                      @QueryParam("file") dockerFile: String,
                      @Null @QueryParam("contextDir") contextDir: String?,
                      @Null @QueryParam("version") version: String?) {
        val clusterService = clusterServiceProvider.get()
        // The file paths are taken as given, so relative paths resolve against the server's
        // working directory. A missing contextDir stays null instead of becoming a File.
        clusterService.registerImage(clusterId, name, File(dockerFile), contextDir?.let { File(it) })
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/services/restart")
    fun restartService(@PathParam("clusterId") clusterId: String,
                       @QueryParam("abort") abort: Boolean,
                       startParams: Map<String, Any>) {
        val clusterService = clusterServiceProvider.get()
        // The abort flag only chooses how the running service is halted. For example, abort=true
        // runs abort and then start, while abort=false runs stop and then start.
        if (!abort) {
            clusterService.stop(clusterId)
        } else {
            clusterService.abort(clusterId)
        }
        // Start runs after either branch, so any exception thrown by stop or abort skips the
        // restart.
        clusterService.start(clusterId, startParams)

    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{clusterId}/configParams/reset")
    fun resetConfigParams(@PathParam("clusterId") clusterId: String) {
        val clusterService = clusterServiceProvider.get()
        // Config params are reset on every container the one-argument getContainers returns for
        // this cluster.
        val nmds = clusterService.getContainers(clusterId)
        clusterService.resetConfigParams(nmds)
    }
}
