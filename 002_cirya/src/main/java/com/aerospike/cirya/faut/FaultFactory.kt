/*
 * Guice assisted-injection factory for the fault types. Each method returns a fault whose services
 * come from the injector and whose listed arguments are supplied by the caller.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted

interface FaultFactory {

    fun createServiceRestartFault(nodes: Set<Node>, restartDelayMillis: Int): ServiceRestartFault

    fun createServiceAbortRestartFault(nodes: Set<Node>, restartDelayMillis: Int): ServiceAbortRestartFault

    fun createServiceStopFault(nodes: Set<Node>): ServiceStopFault

    fun createServiceAbortFault(nodes: Set<Node>): ServiceAbortFault

    fun createBreakLinkFault(@Assisted("sources") sources: Set<Node>, @Assisted("dests") dests: Set<Node>): BreakLinkFault

    fun createBreakTcpLinkFault(@Assisted("src") srcnode: Node, @Assisted("dest") destnode: Node, @Assisted("destPort") destPort: Int): BreakTcpLinkFault

    fun createBlockInboundTcpPortFault(@Assisted("nodes") nodes: Set<Node>, @Assisted("port") port: Int): BlockInboundTcpPortFault

    fun createPartitionClusterFault(partition: Set<Set<Node>>): PartitionClusterFault

    fun createPauseNodesFault(nodes: Set<Node>): PauseNodesFault

    fun createClockSkewFault(@Assisted("skewSeconds") skewSeconds: Int, @Assisted("skewIntervalSeconds") skewIntervalSeconds: Int,
                             @Assisted("nodes") nodes: Set<Node>, @Assisted("uniform") uniform: Boolean): ClockSkewFault

    /**
     * ClusterClockSkewFault calls createClockSkewFault on this factory to build its per-node
     * faults, with uniform set to true.
     */
    fun createClusterClockSkewFault(@Assisted("clusterSkewSeconds") clusterSkewSeconds: Int, @Assisted("skewIntervalSeconds") skewIntervalSeconds: Int,
                                    @Assisted("nodes") nodes: Set<Node>): ClusterClockSkewFault
}
