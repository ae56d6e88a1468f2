/*
 * Applies and heals a clock skew on a fixed set of nodes through the fault API. Node ids and names
 * are derived once at construction. Ids go to the API calls and into equality, while names only
 * feed the log lines and toString. apply and undo each make a single API call and keep no state
 * between them, so undo heals by node id alone.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KLogger
import mu.KotlinLogging

class ClockSkewFault @Inject constructor (
        @Assisted("nodes") val ciryaNodes: Set<Node>,
        val faultApi: FaultApi,
        @Assisted("skewSeconds") val skewSeconds: Int,
        @Assisted("skewIntervalSeconds") val skewIntervalSeconds: Int,
        @Assisted("uniform") val uniform: Boolean
) : ClusterFault {

    /**
     * The order follows the node set's iteration order, and equals compares these lists, so two
     * faults over the same nodes iterated in different orders are unequal.
     */
    val ciryaIds = ciryaNodes.map { it.id }
    val ciryaNames = ciryaNodes.map { it.name }

    @Throws(Exception::class)
    override fun apply() {
        // The uniform flag and both durations are passed to the API unchanged, with no range check
        // here.
        faultApi.skewApply(ciryaIds, skewSeconds, skewIntervalSeconds, uniform)
        log.info { "applied clock skew of ${skewSeconds}s over interval of ${skewIntervalSeconds}s on ${ciryaNames}" }
    }

    @Throws(Exception::class)
    override fun undo() {
        faultApi.skewHeal(ciryaIds)
        log.info { "healed skew on ${ciryaNames}" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClockSkewFault) return false
        if (skewSeconds != other.skewSeconds) return false
        if (skewIntervalSeconds != other.skewIntervalSeconds) return false
        if (uniform != other.uniform) return false
        if (ciryaIds != other.ciryaIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = skewSeconds
        result = 31 * result + skewIntervalSeconds
        result = 31 * result + uniform.hashCode()
        result = 31 * result + ciryaIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "ClockSkewFault(skewSeconds=$skewSeconds, skewIntervalSeconds=$skewIntervalSeconds, uniform=$uniform, ciryaNames=$ciryaNames)"
    }

    companion object {
        val log: KLogger = KotlinLogging.logger {}
    }
}
