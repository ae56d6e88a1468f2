/*
 * Checks FaultTracker's ordering with faults that log to a shared events list. Pending faults are
 * applied in the order added, an optional observer runs after each apply, and undoApplied undoes
 * them in reverse, after which they are pending and can be applied again. When an apply throws,
 * the exception reaches the caller and undoApplied undoes nothing, not even the fault applied
 * before it.
 */
package com.aerospike.cirya.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FaultTrackerTest {

    private final List<String> events = new ArrayList<>();

    /**
     * With fails set, apply throws IllegalStateException before logging, so a failed fault leaves
     * no "apply" entry.
     */
    private ClusterFault recorded(String name, boolean fails) {
        return new ClusterFault() {
            @Override
            public void apply() {
                if (fails) {
                    throw new IllegalStateException(name);
                }
                events.add("apply " + name);
            }

            @Override
            public void undo() {
                events.add("undo " + name);
            }
        };
    }

    @Test
    public void appliesInOrderUndoesInReverseAndTellsTheObserver() {
        FaultTracker tracker = new FaultTracker();
        tracker.addFault(recorded("a", false));
        tracker.addFault(recorded("b", false));
        // The observer runs right after each apply, which is why each "apply" entry is followed by
        // "observed".
        tracker.applyPending(fault -> events.add("observed"));
        tracker.undoApplied();
        assertEquals(Arrays.asList("apply a", "observed", "apply b", "observed", "undo b", "undo a"), events);
        events.clear();
        // After undoApplied both faults are pending again and reapply in their original order,
        // without an observer.
        tracker.applyPending();
        assertEquals(Arrays.asList("apply a", "apply b"), events);
    }

    @Test
    public void aFailedApplyLeavesTheFaultsPending() {
        FaultTracker tracker = new FaultTracker();
        tracker.addFault(recorded("a", false));
        tracker.addFault(recorded("b", true));
        boolean failed = false;
        try {
            tracker.applyPending();
        } catch (RuntimeException e) {
            failed = true;
        }
        assertTrue(failed);
        // Fault a ran its apply yet is not undone here: after the failure, no fault counts as
        // applied.
        tracker.undoApplied();
        assertEquals(Arrays.asList("apply a"), events);
        assertFalse(events.contains("undo a"));
    }
}
