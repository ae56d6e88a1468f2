/*
 * Exposes POST endpoints under /faults that inject and undo faults on cluster nodes: clock skew,
 * broken links, blocked inbound ports, network partitions and paused containers. Each endpoint
 * turns the request's node ids into NodeMetadata through NodeMetadataToNode and the ClusterService
 * from its provider. It then either builds a ClusterFault from FaultFactory and calls apply() or
 * undo(), or calls ClockSkewInducer or NetworkBreaker directly. Providers are asked for instances
 * inside each request, not at construction. The one piece of instance state is a
 * NetworkPartitioner, shared by all requests, which turns node sets into the partitions given to
 * the factory.
 */
package com.aerospike.cirya.server.service.fault

import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.fault.ClockSkewInducer
import com.aerospike.cirya.fault.ClusterFault
import com.aerospike.cirya.fault.FaultFactory
import com.aerospike.cirya.fault.NetworkBreaker
import com.aerospike.cirya.fault.NetworkPartitioner
import com.aerospike.cirya.server.service.node.NodeMetadataToNode

import io.swagger.annotations.Api

import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import org.apache.commons.lang3.StringUtils
import org.jclouds.compute.domain.NodeMetadata

/**
 * A singleton, so every request runs on this one instance. Collaborators arrive as Providers and
 * are resolved per call, apart from nodeMetadataToNode, which is held directly.
 */
@Api(value = "fault")
@Path("/faults")
@Singleton
class FaultWebService @Inject constructor(
    private val faultFactoryProvider: Provider<FaultFactory>,
    private val clockSkewInducerProvider: Provider<ClockSkewInducer>,
    private val clusterServiceProvider: Provider<ClusterService>,
    private val networkBreakerProvider: Provider<NetworkBreaker>,
    private val nodeMetadataToNode: NodeMetadataToNode
) {

    /**
     * Built here rather than injected, and shared by every concurrent request to this singleton.
     */
    private val networkPartitioner: NetworkPartitioner = NetworkPartitioner()

    /**
     * Accepts repeated form values, each of which may be a comma list. For example, ["a,b", "c",
     * "x,,y"] becomes [a, b, c, x, y]. Empty pieces are dropped, but duplicates are kept and no
     * whitespace is trimmed, so "a, b" yields " b".
     */
    private fun extractNodeIds(nodeIds: List<String>): List<String> {
        return nodeIds.flatMap {nodeIn ->
            nodeIn.split(",")
        }.filter {it.isNotEmpty()}
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/skew/apply")
    fun skewApply(
        @FormParam("nodesIds") nodeIds: List<String>,
        @FormParam("skewSeconds") skewSeconds: Int,
        @FormParam("intervalSeconds") intervalSeconds: Int,
        @FormParam("uniform") uniform: Boolean
    ) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        // Unlike the other endpoints, this uses idsToNodeMetadataLiberal and passes the list
        // without first making it a set. The map's values are then collected into a set.
        val nmds = nodeMetadataToNode.idsToNodeMetadataLiberal(clusterServiceProvider.get(), nodeIdsNormalized).values.toSet()
        // uniform=true goes to createClockSkewFault and false goes to createClusterClockSkewFault.
        // Both receive the same skew, interval and node set.
        val fault: ClusterFault = if (uniform) {
            faultFactoryProvider.get().createClockSkewFault(skewSeconds, intervalSeconds, nmds)
        } else {
            faultFactoryProvider.get().createClusterClockSkewFault(skewSeconds, intervalSeconds, nmds)
        }
        fault.apply()
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/skew/heal")
    fun skewHeal(@FormParam("nodesIds") nodeIds: List<String>) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadataLiberal(clusterServiceProvider.get(), nodeIdsNormalized).values.toSet()
        // Healing skips FaultFactory and asks the inducer directly to heal the resolved nodes.
        clockSkewInducerProvider.get().heal(nmds)
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/skew/query")
    fun skewInspect(
        @FormParam("nodesIds") nodeIds: List<String>
    ): Map<String, ClockSkewInducer.NodeSkewInfo?> {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        // The id-to-metadata map is kept so the response can be keyed by the caller's ids rather
        // than by NodeMetadata.
        val idToNmd = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), nodeIdsNormalized.toSet())
        // getSkewInfo answers per NodeMetadata, and mapValues translates that answer back to each
        // requested id. An id whose node has no entry maps to null.
        return clockSkewInducerProvider.get().getSkewInfo(idToNmd.values.toSet()).let {
            idToNmd.mapValues {
                entry ->
                it[entry.value]
            }
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/links/break")
    fun linksBreak(
        @FormParam("srcIds") srcIds: List<String>,
        @FormParam("destIds") destIds: List<String>
    ) {
        // Each source node has its public TCP ports blocked toward the destinations, and each
        // destination breaks its links to the sources with an empty third set. All of these tasks
        // run in parallel.
        val networkBreaker = networkBreakerProvider.get()
        val clusterService = clusterServiceProvider.get()
        val srcNmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, extractNodeIds(srcIds)).values.toSet()
        val destNmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, extractNodeIds(destIds)).values.toSet()
        // This is the JVM-wide common pool, so these tasks share threads with any other
        // common-pool work.
        val fjp = ForkJoinPool.commonPool()
        val tasks = srcNmds.map {
            Callable{
                networkBreaker.blockPublicTcpPorts(it, destNmds)
            }
        }.plus(
            destNmds.map {
                Callable{
                    networkBreaker.breakLinks(
                        it,
                        srcNmds,
                        setOf()
                    )
                }
            }
        )
        // invokeAll returns only after every task has finished. get() then rethrows a task's
        // failure wrapped in ExecutionException, so one failing node does not stop the others from
        // running.
        fjp.invokeAll(tasks).forEach { it.get() }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/links/heal")
    fun linksHeal(
        @FormParam("srcIds") srcIds: List<String>,
        @FormParam("destIds") destIds: List<String>
    ) {
        // Mirrors linksBreak, using healPublicPorts on sources and healLinks on destinations, in
        // parallel.
        val networkBreaker = networkBreakerProvider.get()
        val clusterService = clusterServiceProvider.get()
        val srcNmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, extractNodeIds(srcIds)).values.toSet()
        val destNmds = nodeMetadataToNode.idsToNodeMetadata(clusterService, extractNodeIds(destIds)).values.toSet()
        val fjp = ForkJoinPool.commonPool()
        val tasks = srcNmds.map {
            Callable{
                networkBreaker.healPublicPorts(it, destNmds)
            }
        }.plus(
            destNmds.map {
                Callable{
                    networkBreaker.healLinks(
                        it,
                        srcNmds,
                        setOf()
                    )
                }
            }
        )
        fjp.invokeAll(tasks).forEach { it.get() }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/port/block")
    fun blockInboundTcpPort(
        @FormParam("nodeIds") nodeIds: List<String>,
        @FormParam("port") port: Int
        ) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        // The ids are deduplicated before resolution, and the port is applied to every resolved
        // node.
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), nodeIdsNormalized.toSet()).values.toSet()
        faultFactoryProvider.get().createBlockInboundTcpPortFault(nmds, port).apply()
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/port/heal")
    fun healInboundTcpPort(
        @FormParam("nodeIds") nodeIds: List<String>,
        @FormParam("port") port: Int
    ) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), nodeIdsNormalized.toSet()).values.toSet()
        // A new fault is built with the same nodes and port, and undo() is called on it. The nodes
        // and port in this request decide what is unblocked.
        faultFactoryProvider.get().createBlockInboundTcpPortFault(nmds, port).undo()
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/link/tcp/{destPort}/block")
    fun tcpLinkBreak(
        @FormParam("src") src: String,
        @FormParam("dest") dest: String,
        @PathParam("destPort") destPort: Int
    ) {
        // src and dest are single ids, not comma lists. If they are equal, the set has one entry
        // and both lookups below return the same node.
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), setOf(src, dest))
        faultFactoryProvider.get().createBreakTcpLinkFault(nmds[src], nmds[dest], destPort).apply()
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/link/tcp/{destPort}/heal")
    fun tcpLinkHeal(
        @FormParam("src") src: String,
        @FormParam("dest") dest: String,
        @PathParam("destPort")
        destPort: Int
    ) {
        val nmds = nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), setOf(src, dest))
        faultFactoryProvider.get().createBreakTcpLinkFault(nmds[src], nmds[dest], destPort).undo()
    }

    /**
     * Partitions the nodes into the specified connected components,
     * each given as a set of node identifiers.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/network-partition/fine-grained/apply")
    fun networkPartitionByComponents(
        partition: Set<Set<String>>
    ) {
        // Each inner id set is resolved separately, one lookup per component.
        val components = partition.map {
            nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), it).values.toSet()
        }.toSet()

        faultFactoryProvider.get()
            .createPartitionClusterFault(
                networkPartitioner.partitionByConnectedComponents(
                    components
                )
            ).apply()
    }

    /**
     * Splits nodes into partitions.
     * partitionSpec may either be "full" for all nodes being in separate partition
     * or it is a colon separated list of numbers. every number is the relative size of a partition,
     * as a share of the sum of all numbers
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/network-partition/apply")
    fun networkPartition(
        @FormParam("nodesIds") nodeIds: List<String>,
        @FormParam("partitions") partitionSpec: String,
        @FormParam("random") randomize: Boolean
    ): List<List<String>> {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val idToNmd = nodeMetadataToNode.idsToNodeMetadata(
            clusterServiceProvider.get(),
            nodeIdsNormalized.toSet()
        )
        val nmds = idToNmd.values.toSet()
        // Accepts "full" in any case, or digits separated by colons such as "2:1" or "3". Forms
        // such as "2:", ":1", "-1" or "1.5" are rejected with a plain Exception. Node ids are
        // resolved before this check runs.
        if (StringUtils.isBlank(partitionSpec) || !(partitionSpec.equals("full", ignoreCase = true)
                        || partitionSpec.matches("(\\d+:)*\\d+".toRegex()))
        ) {
            throw Exception("invalid partition ratio - $partitionSpec")
        }

        val partition =
            if (partitionSpec.equals("full", ignoreCase = true)) {
                // we are not ratio based
                networkPartitioner.partitionToSingleNodes(nmds)
            } else { // not full
                // Parses each share. A digit run too large for Int makes toInt throw
                // NumberFormatException.
                var componentSizes =  mutableListOf<Int>()
                var sum = 0
                val parts = partitionSpec.split(":")
                for (numberStr in parts) {
                    val number = numberStr.toInt()
                    componentSizes.add(number)
                    sum += number
                }
                val nodeList = nmds.toMutableList()
                // Shuffling only changes which nodes fall into which ratio component. The "full"
                // branch uses nmds as is.
                if (randomize) {
                    nodeList.shuffle()
                }

                // sum is zero only when every share is 0, as in "0:0". In that case all nodes go
                // into one partition with ratio [1], and false is passed where randomize is not
                // used.
                if (sum == 0) { // we are a single partition -- just partition everything
                    networkPartitioner.partitionByRatio(
                        nmds,
                        false,
                        intArrayOf(1)
                    )
                } else {
                    // re-adjust for the fact that we may not have the same number of nodes as we've requested
                    componentSizes = componentSizes.map {  it * nmds.size / sum }.toMutableList()
                    // Shares are scaled to the node count with integer division, so they can fall
                    // short. With "2:1" and 7 nodes, the sizes become 4 and 2. The first component
                    // takes subList(0,4), and the last takes everything from 4 to 7, which is 3
                    // nodes. The last component always absorbs the remainder.
                    var currentComponentNodeIndex = 0
                    // A share that scales to 0 yields an empty component. Since this is a set,
                    // identical components, such as two empty ones, collapse into one.
                    val components = LinkedHashSet<Set<NodeMetadata>>()
                    var currentComponentIndex = 0
                    val numComponents = componentSizes.size
                    componentSizes.forEach {
                        components.add(LinkedHashSet(
                            nodeList.subList(
                                currentComponentNodeIndex,
                                if (currentComponentIndex != numComponents -1) (currentComponentNodeIndex + it) else nmds.size
                            )
                        ))
                        currentComponentNodeIndex += it
                        currentComponentIndex++
                    }
                    networkPartitioner.partitionByConnectedComponents(components)
                }
            }
        // The partition is applied before the response is built, so the caller sees the components
        // that were actually used.
        faultFactoryProvider.get()
            .createPartitionClusterFault(
                partition
            ).apply()
        // Returns each component's nodes as published ids, in the partition's component order.
        return partition.connectedComponents.map {
            it.map {
                nodeMetadataToNode.publishedId(it)
            }
        }
    }


    /**
     * Heals the partition given by the specified connected components,
     * each given as a set of node identifiers.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/network-partition/heal")
    fun networkPartitionHeal(
        partition: Set<Set<String>>
    ) {
        // Rebuilds the partition from the given components and undoes it. Heal acts on the
        // components sent in this request, not on any stored state.
        faultFactoryProvider.get().createPartitionClusterFault(
            networkPartitioner.partitionByConnectedComponents(
                partition.map {
                    nodeMetadataToNode.idsToNodeMetadata(clusterServiceProvider.get(), it).values.toSet()
                }.toSet()
            )
        ).undo()
    }

    /**
     * Pause containers with the specified ids
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/pause")
    fun pauseNodes(
        nodeIds: List<String>
    ) {
        // The ids come from a JSON list, and each element may itself be a comma list.
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadata(
            clusterServiceProvider.get(), nodeIdsNormalized.toSet()
        ).values.toSet()
        // Pauses every resolved container through the factory's pause fault.
        faultFactoryProvider.get().createPauseContainersFault(nmds).apply()
    }

    /**
     * Unpause containers with the specified ids
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/resume")
    fun resumeNodes(
        nodeIds: List<String>
    ) {
        val nodeIdsNormalized = extractNodeIds(nodeIds)
        val nmds = nodeMetadataToNode.idsToNodeMetadata(
            clusterServiceProvider.get(), nodeIdsNormalized.toSet()
        ).values.toSet()
        // Resume is the undo of a pause fault built from the same resolved nodes.
        faultFactoryProvider.get().createPauseContainersFault(nmds).undo()
    }
}
