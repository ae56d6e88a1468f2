/*
 * Drives a fault that blocks TCP connections from one source node to one destination node on a
 * single destination port through the FaultApi client. apply breaks and undo heals with the same
 * port and node ids, logging after the call returns, so a throwing call leaves no log line.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KotlinLogging

class BreakTcpLinkFault  @Inject constructor(
    private val ciryaFaultApi: FaultApi,
    @Assisted("src") val src: Node,
    @Assisted("dest") val dest: Node,
    @Assisted("destPort") val destPort: Int
) : ClusterFault {

    companion object {
        val log = KotlinLogging.logger {}
    }

    override fun apply() {
        // The port comes first in the argument order, ahead of the source and destination ids.
        ciryaFaultApi.tcpLinkBreak(destPort, src.id, dest.id)
        log.info { "blocking connection from ${src.name} to ${dest.name}:$destPort" }
    }

    override fun undo() {
        ciryaFaultApi.tcpLinkHeal(destPort, src.id, dest.id)
        log.info { "healing connection from ${src.name} to ${dest.name}:$destPort" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BreakTcpLinkFault) return false
        if (src != other.src) return false
        if (dest != other.dest) return false
        if (destPort != other.destPort) return false

        return true
    }

    override fun hashCode(): Int {
        var result = src.hashCode()
        result = 31 * result + dest.hashCode()
        // The Int port is added directly, so with h as the combined node hash and port 3000 the
        // result is 31 * h + 3000.
        result = 31 * result + destPort
        return result
    }

    override fun toString(): String {
        return "BreakTcpLinkFault(src=${src.name}, dest=${dest.name}, destPort=$destPort)"
    }


}
