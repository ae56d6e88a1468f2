/*
 * Injects a stop-then-start of the service on a fixed set of nodes. apply() stops or aborts only
 * the nodes reported running, then polls serviceStatus for up to 10 seconds until none run,
 * throwing if some still do. It then sleeps for restartDelayMillis, starts every node and polls
 * again until none report stopped. undo() does nothing, because the service ends up running again.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KLogger
import mu.KotlinLogging

open class ServiceRestartFault(
    val ciryaNodeApi: NodeApi,
    @Assisted val ciryaNodes: Set<Node>,
    @Assisted val restartDelayMillis: Int,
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
     * The injected constructor fixes isGraceful to true, so an abort-style restart has to go
     * through the primary constructor.
     */
    @Inject
    constructor(ciryaNodeApi: NodeApi, @Assisted ciryaNodes: Set<Node>, @Assisted restartDelayMillis: Int)
            : this(ciryaNodeApi, ciryaNodes, restartDelayMillis, true)

    companion object {
        val log: KLogger = KotlinLogging.logger {}
    }

    override fun apply() {
        // serviceStatus maps each id to a running flag, and only the ids flagged true are stopped.
        var serviceRunning = ciryaNodeApi.serviceStatus(ciryaIds)
            .filterValues { it }.keys.toList()
        // Stop service
        if (isGraceful) {
            ciryaNodeApi.stopService(serviceRunning)
        } else {
            ciryaNodeApi.abortService(serviceRunning)
        }
        // The loop polls without sleeping and exits early once the running list is empty.
        var endTime = System.currentTimeMillis() + 10_000
        while (endTime > System.currentTimeMillis()) {
            if (serviceRunning.isEmpty()) break
            serviceRunning = ciryaNodeApi.serviceStatus(ciryaIds)
                .filterValues { it }.keys.toList()
        }
        if (serviceRunning.isNotEmpty()) throw RuntimeException("Failed to stop nodes $ciryaNames")
        // Wait before restarting
        if (restartDelayMillis > 0) {
            Thread.sleep(restartDelayMillis.toLong())
        }
        // The deadline is set before startService is called, so the time that call takes counts
        // against the 10 seconds.
        endTime = System.currentTimeMillis() + 10_000
        // Start service
        ciryaNodeApi.startService(ciryaIds)
        // Seeding with all ids makes the loop poll at least once unless the node set is empty.
        var serviceStopped = ciryaIds
        while (endTime > System.currentTimeMillis()) {
            if (serviceStopped.isEmpty()) break
            serviceStopped = ciryaNodeApi.serviceStatus(ciryaIds)
                .filterValues { running -> !running }.keys.toList()
        }
        if (serviceStopped.isNotEmpty()) {
            val nodeNotRunning = ciryaNodeApi.nodesByIds(serviceStopped).values
                .filter { it.status != Node.StatusEnum.RUNNING }
                .map { it.id }
            // This throws unless the ids whose node status is not RUNNING equal the still-stopped
            // list, compared as ordered lists. For example, stopped [a, b] with only a not RUNNING
            // gives [a], which does not match, so it throws.
            if (nodeNotRunning != serviceStopped) {
                throw RuntimeException("Failed to start nodes $ciryaNames")
            }
        }
        log.info { "restarted service on nodes $ciryaNames" }
    }

    override fun undo() {
        // Nothing to undo
    }

    override fun toString(): String = "ServiceRestartFault(isGraceful=$isGraceful, nodes=$ciryaNames)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceRestartFault) return false
        if (isGraceful != other.isGraceful) return false
        // equals and hashCode ignore restartDelayMillis and compare ids in the set's iteration
        // order.
        if (ciryaIds != other.ciryaIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = isGraceful.hashCode()
        result = 31 * result + ciryaIds.hashCode()
        return result
    }
}
