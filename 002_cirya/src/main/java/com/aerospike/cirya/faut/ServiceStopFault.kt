/*
 * Stops the service on a set of nodes as a reversible fault. apply() stops or aborts only the
 * nodes currently reported running and returns without waiting for them to stop. undo() starts the
 * nodes reported stopped, then polls status for up to 10 seconds and logs whether or not they all
 * came back. Equality uses isGraceful and the node ids.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KLogger
import mu.KotlinLogging

open class ServiceStopFault(
    val ciryaNodeApi: NodeApi,
    @Assisted val ciryaNodes: Set<Node>,
    @Assisted val isGraceful: Boolean
) :
    ClusterFault {

    private val ciryaNames: List<String> = ciryaNodes.map { it.name }

    @Suppress("JoinDeclarationAndAssignment")
    private var ciryaIds: List<String>

    init {
        ciryaIds = ciryaNodes.map { it.id }
    }

    /**
     * The injected constructor defaults to a graceful stop.
     */
    @Inject
    constructor(ciryaNodeApi: NodeApi, @Assisted ciryaNodes: Set<Node>) : this(ciryaNodeApi, ciryaNodes, true)

    companion object {
        val log: KLogger = KotlinLogging.logger {}
    }

    override fun apply() {
        val running = ciryaNodeApi.serviceStatus(ciryaIds)
            .filterValues { isRunning -> isRunning == true }.keys.toList()
        if (isGraceful) {
            ciryaNodeApi.stopService(running)
        } else {
            ciryaNodeApi.abortService(running)
        }
        log.info { "stopped service on nodes $ciryaNames" }
    }

    override fun undo() {
        val endTime = System.currentTimeMillis() + 10_000
        var stopped = ciryaNodeApi.serviceStatus(ciryaIds)
            .filterValues { isRunning -> !isRunning }.keys.toList()
        // Only the nodes that are stopped when undo runs are started, and the loop re-polls
        // without sleeping until every id reports running or the deadline passes.
        ciryaNodeApi.startService(stopped)
        while (endTime > System.currentTimeMillis()) {
            if (stopped.isEmpty()) break
            stopped = ciryaNodeApi.serviceStatus(ciryaIds)
                .filterValues { isRunning -> !isRunning }.keys.toList()
        }
        // This is logged even if some nodes still report stopped after the deadline.
        log.info { "started service on nodes $ciryaNames" }
    }

    override fun toString(): String = "ServiceStopFault(isGraceful=$isGraceful, nodes=$ciryaNames)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceStopFault) return false
        if (isGraceful != other.isGraceful) return false
        if (ciryaIds != other.ciryaIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = isGraceful.hashCode()
        result = 31 * result + ciryaIds.hashCode()
        return result
    }
}
