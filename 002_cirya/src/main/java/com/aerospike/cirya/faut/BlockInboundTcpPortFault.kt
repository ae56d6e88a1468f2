/*
 * Drives a fault that blocks inbound TCP traffic on one port across a set of nodes through the
 * FaultApi client. apply blocks and undo heals, both sending the same node ids and port, so undo
 * reverses exactly what apply requested; each logs only after the remote call returns. Equality
 * and hashing use the node set and port, never the client.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject
import mu.KotlinLogging

class BlockInboundTcpPortFault @Inject constructor(
    private val ciryaFaultApi: FaultApi,
    @Assisted("nodes") val nodes: Set<Node>,
    @Assisted("port") val port: Int)
    : ClusterFault {

    /**
     * Names are captured once at construction and serve only the log lines and toString.
     */
    private val ciryaNodeNames = nodes.map { it.name }

    companion object {
        val log = KotlinLogging.logger {}
    }
    override fun apply() {
        ciryaFaultApi.blockInboundTcpPort(nodes.map { it.id }, port)
        log.info { "blocking inbound traffic for $ciryaNodeNames on $port" }
    }

    override fun undo() {
        ciryaFaultApi.healInboundTcpPort(nodes.map { it.id }, port)
        log.info { "healing inbound traffic for $ciryaNodeNames on $port" }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlockInboundTcpPortFault) return false
        if (nodes != other.nodes) return false
        if (port != other.port) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nodes.hashCode()
        result = 31 * result + port.hashCode()
        return result
    }

    override fun toString(): String {
        return "BlockInboundTcpPortFault(port=$port, nodes=$ciryaNodeNames)"
    }

}
