/*
 * Serves REST endpoints under /infrastructure that list pools, list the nodes in them and destroy
 * a pool's nodes. Each request resolves an InfrastructureService from the provider and reads pools
 * or per-pool node metadata from it. It then maps each metadata entry to a Node with the injected
 * NodeMetadataToNode. The cross-pool endpoints walk the pools in the order the service returns
 * them and join their nodes into one list.
 */
package com.aerospike.cirya.server.service.infrastructure

import com.aerospike.cirya.infrastructure.InfrastructureService
import com.aerospike.cirya.server.service.node.Node
import com.aerospike.cirya.server.service.node.NodeMetadataToNode

import io.swagger.annotations.Api

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

@Api("infrastructure")
@Singleton
@Path("/infrastructure")
@SuppressWarnings("WeakerAccess")
class InfrastructureWebService @Inject internal constructor(
        private val infrastructureServiceProvider: Provider<InfrastructureService>,
        private val nodeMetadataToNode : NodeMetadataToNode
) {

    @GET
    @Path("/pools")
    @Produces("application/json")
    fun pools(): List<String> {
        // Turns pools into a List so that the response is a JSON array.
        return infrastructureServiceProvider.get().pools.toList()
    }

    // Returns the default pool, the first configured one, as a one-element list
    @GET
    @Path("/default-pool")
    @Produces("application/json")
    fun defaultPool(): List<String> {
        return listOf(infrastructureServiceProvider.get().defaultPool)
    }

    @GET
    @Path("/nodes")
    @Produces("application/json")
    fun nodes(): List<Node> {
        val infrastructureService = infrastructureServiceProvider.get()
        // flatMap joins the per-pool results in pool order; for example, pool a with 2 nodes and
        // pool b with 1 give 3 Nodes, with a's two first.
        return infrastructureService.pools
                .flatMap { infrastructureService.getNodesInPool(it) }
                .map { nodeMetadataToNode.apply(it) }
    }

    @GET
    @Path("/nodes-ids")
    @Produces("application/json")
    fun nodesIds(): List<String> {
        val infrastructureService = infrastructureServiceProvider.get()
        // Each Node is fully mapped only to read its id, so this costs the same mapping work as
        // the nodes endpoint.
        return infrastructureService.pools
                .flatMap { infrastructureService.getNodesInPool(it) }
                .map { nodeMetadataToNode.apply(it).id }
    }


    @GET
    @Path("/{poolId}/nodes")
    @Produces("application/json")
    fun nodesInPool(@PathParam("poolId") poolId: String): List<Node> {
        val infrastructureService = infrastructureServiceProvider.get()
        // Unlike the container-group routes, no existence check runs here, so the poolId goes
        // straight to getNodesInPool.
        return infrastructureService
                .getNodesInPool(poolId)
                .map { nodeMetadataToNode.apply(it) }
    }

    @DELETE
    @Path("/{poolId}")
    fun destroyNodesInPool(@PathParam("poolId") poolId: String) {
        val infrastructureService = infrastructureServiceProvider.get()
        // The node list is fetched once and passed whole to destroyNodes, so nodes that join the
        // pool after that fetch are not part of this call.
        infrastructureService.destroyNodes(infrastructureService.getNodesInPool(poolId))
    }
}
