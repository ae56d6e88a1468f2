/*
 * Tracks cluster faults in two lists: pending faults waiting to be applied, and applied faults
 * that are in effect. applyPending applies each pending fault in insertion order and moves the
 * batch to applied, while undoApplied undoes applied faults newest first and moves them back to
 * pending so they can be reapplied later. The query methods read only the applied list to answer
 * whether a node's service runs or whether a TCP link is reachable. Every public method that
 * touches the lists is synchronized on the tracker.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.model.Node
import mu.KLogger
import mu.KotlinLogging
import org.apache.commons.lang3.mutable.MutableBoolean

class FaultTracker {
    /**
     * Faults to be applied.
     * Faults are only applied on demand, when applyPending() is called.
     */
    private val pending = ArrayList<ClusterFault>()

    /**
     * Faults currently in effect, kept in the order they were applied.
     */
    private val applied = ArrayList<ClusterFault>()

    @Synchronized
    fun addFault(fault: ClusterFault) {
        pending.add(fault)
    }

    @Synchronized
    fun applyPending() {
        applyPending(null)
    }

    @Synchronized
    fun applyPending(observer: FaultObserver?) {
        pending.stream().forEach { fault: ClusterFault ->
            fault.apply()
            observer?.observe(fault)
            log.info { "applied fault: $fault" }
        }
        // Faults move to applied only after the whole loop; if one apply() throws, every fault in
        // the batch stays pending, including those already applied.
        applied.addAll(pending)
        pending.clear()
    }

    @Synchronized
    fun undoApplied() {
        undoApplied(null)
    }

    @Synchronized
    fun undoApplied(observer: FaultObserver?) {
        val appliedList: MutableList<ClusterFault> = applied.toMutableList()
        // Reversed copy, so for faults applied as A then B, B.undo() runs before A.undo(), and the
        // applied list itself is left intact during the loop.
        appliedList.reverse()
        for (fault in appliedList) {
            log.info { "undid fault: $fault" }
            fault.undo()
            observer?.observe(fault)
        }
        // Undone faults are appended after any faults added to pending since the last apply.
        pending.addAll(applied)
        applied.clear()
    }

    private fun getAffectedNodes(fault: ClusterFault): Set<Node> {
        return when (fault) {
            is ServiceStopFault -> fault.ciryaNodes
            is PauseNodesFault -> fault.ciryaNodes
            is ServiceRestartFault -> fault.ciryaNodes
            else -> emptySet()
        }
    }

    @Synchronized
    fun isServiceRunningOnNode(node: Node): Boolean {
        // The last start or stop in applied order wins: a stop then a restart on a node gives
        // true, a restart then a stop gives false. A pause anywhere returns false at once.
        var isServiceRunningOnNode = true
        for (fault in applied) {
            if (fault is ComposedFault) {
                // Only the direct children of a composed fault are checked, not the composed fault
                // itself.
                for (childFault in fault.equivalentFaults) {
                    if (isFaultPausingNode(childFault, node)) {
                        //a pause always overrules any service start/stop
                        return false
                    } else if (isFaultStoppingService(childFault, node)) {
                        isServiceRunningOnNode = false
                    } else if (isFaultStartingService(childFault, node)) {
                        isServiceRunningOnNode = true
                    }
                }
            } else {
                if (isFaultPausingNode(fault, node)) {
                    //a pause always overrules any service start/stop
                    return false
                } else if (isFaultStoppingService(fault, node)) {
                    isServiceRunningOnNode = false
                } else if (isFaultStartingService(fault, node)) {
                    isServiceRunningOnNode = true
                }
            }
        }
        return isServiceRunningOnNode
    }

    private fun isFaultPausingNode(fault: ClusterFault, node: Node): Boolean {
        if (fault is PauseNodesFault) {
            val stoppedNodes: Set<Node> = getAffectedNodes(fault)
            // Nodes are matched by id, not by object equality.
            if (stoppedNodes.count { n -> n.id == node.id } > 0) {
                return true
            }
        }
        return false
    }

    private fun isFaultStoppingService(fault: ClusterFault, node: Node): Boolean {
        // A pause also counts as a stop here, though isServiceRunningOnNode checks for a pause
        // first.
        if (fault is ServiceStopFault || fault is PauseNodesFault) {
            val stoppedNodes: Set<Node> = getAffectedNodes(fault)
            if (stoppedNodes.count { n -> n.id == node.id } > 0) {
                return true
            }
        }
        return false
    }

    private fun isFaultStartingService(fault: ClusterFault, node: Node): Boolean {
        if (fault is ServiceRestartFault) {
            val affectedNodes: Set<Node> = getAffectedNodes(fault)
            if (affectedNodes.count { n -> n.id == node.id } > 0) {
                return true
            }
        }
        return false
    }

    /**
     * A BreakLinkFault breaks the link in both directions and on any port; a BreakTcpLinkFault
     * matches only its own direction and its destination port.
     */
    fun isTcpLinkBrokenByFault(src: Node, dest: Node, port: Int, fault: ClusterFault): Boolean {
        if (fault is BreakLinkFault) {
            if (fault.sources.map { s -> s.id }.contains(src.id)) {
                if (fault.dests.map { d -> d.id }.contains(dest.id)) {
                    return true
                }
            }
            if (fault.sources.map { s -> s.id }.contains(dest.id)) {
                if (fault.dests.map { d -> d.id }.contains(src.id)) {
                    return true
                }
            }
        }
        if (fault is BreakTcpLinkFault) {
            if (fault.src.id == src.id) {
                if (fault.dest.id == dest.id) {
                    if (fault.destPort == port) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @Synchronized
    fun isTcpReachable(src: Node, dest: Node, port: Int): Boolean {
        val isReachable = MutableBoolean(true)
        // One matching fault or direct child is enough to make the link unreachable, and no later
        // fault turns it back to reachable.
        applied.stream().forEach { fault ->
            if (isTcpLinkBrokenByFault(src, dest, port, fault)) {
                isReachable.setValue(false)
            }
            if (fault is ComposedFault) {
                fault.equivalentFaults.stream().forEach { childFault ->
                    if (isTcpLinkBrokenByFault(src, dest, port, childFault)) {
                        isReachable.setValue(false)
                    }
                }
            }
        }
        return isReachable.booleanValue()
    }

    @Synchronized
    fun reset() {
        pending.clear()
        applied.clear()
    }

    /**
     * Called once for each fault, right after it is applied or undone.
     */
    @FunctionalInterface
    interface FaultObserver
    {
       fun observe(fault: ClusterFault)
    }

    companion object {
        val log: KLogger = KotlinLogging.logger {}
    }
}
