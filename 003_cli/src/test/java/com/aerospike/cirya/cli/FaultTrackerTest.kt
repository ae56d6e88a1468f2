/*
 * Unit checks of FaultTracker using faults that record into events instead of touching nodes:
 * apply and undo order, observer calls, a failing apply, and service status. No server is needed.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.aerospike.cirya.faut.ClusterFault
import com.aerospike.cirya.faut.FaultTracker
import com.aerospike.cirya.faut.ServiceStopFault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaultTrackerTest {

    private val events = mutableListOf<String>()

    /**
     * Appends to the test's shared events list; with fails set it throws before recording, so a
     * failed apply leaves no trace.
     */
    private inner class Recorded(private val name: String, private val fails: Boolean = false) : ClusterFault {
        override fun apply() {
            if (fails) throw IllegalStateException(name)
            events.add("apply $name")
        }

        override fun undo() {
            events.add("undo $name")
        }
    }

    @Test
    fun appliesInOrderUndoesInReverseAndTellsTheObserver() {
        val tracker = FaultTracker()
        listOf("a", "b").forEach { tracker.addFault(Recorded(it)) }
        tracker.applyPending(object : FaultTracker.FaultObserver {
            override fun observe(fault: ClusterFault) {
                events.add("observed")
            }
        })
        tracker.undoApplied()
        // The observer runs after each apply, and undo walks the applied faults in reverse.
        assertEquals(listOf("apply a", "observed", "apply b", "observed", "undo b", "undo a"), events)
        events.clear()
        // After undoApplied the faults are pending again, so a second applyPending applies both
        // anew, with no observer.
        tracker.applyPending()
        assertEquals(listOf("apply a", "apply b"), events)
    }

    @Test
    fun aFailedApplyLeavesTheFaultsPending() {
        val tracker = FaultTracker()
        tracker.addFault(Recorded("a"))
        tracker.addFault(Recorded("b", fails = true))
        // b throws; the lack of any undo afterwards shows that a, applied in the same call, is not
        // recorded as applied.
        assertTrue(runCatching { tracker.applyPending() }.isFailure)
        tracker.undoApplied()
        assertEquals(listOf("apply a"), events)
    }

    @Test
    fun aStoppedServiceIsNotRunning() {
        val node = Node().id("n0").name("n0")
        val tracker = FaultTracker()
        assertTrue(tracker.isServiceRunningOnNode(node))
        // apply and undo do nothing here, so the status must come from the tracker's record of a
        // ServiceStopFault, not from the node.
        tracker.addFault(object : ServiceStopFault(NodeApi(), setOf(node), true) {
            override fun apply() {}
            override fun undo() {}
        })
        tracker.applyPending()
        assertFalse(tracker.isServiceRunningOnNode(node))
        tracker.undoApplied()
        assertTrue(tracker.isServiceRunningOnNode(node))
    }
}
