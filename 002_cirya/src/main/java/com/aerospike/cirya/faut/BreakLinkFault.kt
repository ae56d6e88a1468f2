/*
 * Drives a fault that breaks network links from a set of source nodes to a set of destination
 * nodes through the FaultApi client, with undo healing the same pair of id lists that apply broke.
 * Ids and names are mapped from the sets once at construction, so every call and log line uses the
 * same order.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KotlinLogging

class BreakLinkFault @Inject constructor(
        private val ciryaFaultApi: FaultApi,
        @Assisted("sources") val sources: Set<Node>,
        @Assisted("dests") val dests: Set<Node>) : ClusterFault {

    private val srcNames = sources.map { it.name }
    private val srcIds = sources.map { it.id }
    private val destNames = dests.map { it.name }
    private val destIds = dests.map { it.id }

    companion object {
        val log = KotlinLogging.logger {}
    }

    override fun apply() {
        ciryaFaultApi.linksBreak(srcIds, destIds)
        log.info { "breaking link from $srcNames to $destNames" }
    }

    override fun undo() {
        ciryaFaultApi.linksHeal(srcIds, destIds)
        log.info { "healing link from $srcNames to $destNames" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BreakLinkFault) return false
        // Compares the id lists built from each set's iteration order, not the node sets
        // themselves.
        if (srcIds != other.srcIds) return false
        if (destIds != other.destIds) return false

        return true
    }

    override fun hashCode(): Int {
        var result = srcIds.hashCode()
        result = 31 * result + destIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "BreakLinksFault(src=$srcNames, dest=$destNames)"
    }
}
