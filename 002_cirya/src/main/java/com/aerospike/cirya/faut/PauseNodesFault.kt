/*
 * Pauses a fixed set of nodes through the fault API on apply and resumes the same ids on undo,
 * logging the node names each time. Ids and names are mapped once from the assisted node set.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted

import javax.inject.Inject

import mu.KotlinLogging

class PauseNodesFault @Inject constructor(
    private val ciryaFaultApi: FaultApi,
    @param:Assisted val ciryaNodes: Set<Node>
) : ClusterFault
{

    // Names serve only logging and toString; the API calls take ids.
    private val ciryaNames = ciryaNodes.map{it.name}

    private var ciryaIds = ciryaNodes.map{it.id}

    override fun apply() {
        ciryaFaultApi.pauseNodes(ciryaIds)
        log.info{"paused nodes $ciryaNames"}
    }

    override fun undo() {
        ciryaFaultApi.resumeNodes(ciryaIds)
        log.info{"resumed nodes $ciryaNames"}
    }

    override fun toString(): String {
        return "PauseNodesFault(nodes=$ciryaNames)"
    }

    // Two faults are equal when their id lists match in order, whatever FaultApi instance each
    // holds.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PauseNodesFault) return false
        if (ciryaIds != other.ciryaIds) return false
        return true
    }

    override fun hashCode(): Int {
        return ciryaIds.hashCode()
    }

    companion object {
        val log = KotlinLogging.logger {}
    }
}
