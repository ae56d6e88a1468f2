/*
 * Ramps clock skew on container nodes by writing a signed second count, such as "+15" or "-15",
 * into a faketime file on each node from one background thread. applyFault, undoFault and heal
 * edit a map from each node to its fault states. The thread started in the constructor wakes every
 * 100 ms, sums each node's skew and writes it in parallel on the common ForkJoinPool. It then
 * drops nodes that have no faults left and whose zero skew was written. Every method that touches
 * the map synchronizes on the instance, so edits and a polling pass never interleave; getSkewInfo
 * reads the files back and pairs them with the tracked states.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.container.ContainerService;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;

/**
 * ClockSkewInducer applies clock skew faults to nodes from a single background thread,
 * writing the current skew of each node into its faketime file.
 */
@Singleton
public class ClockSkewInducer implements Runnable {
	/*
	 * Location of the faketime skew file on the nodes.
	 */
	private static final String FAKETIME_TIMESTAMP_FILE = "/tmp/sherlock-faketime.txt";

	/**
	 * Runs the shell scripts on nodes and reports node status when a write fails.
	 */
	private final ContainerService containerService;
	
	/**
	 * Record of one fault on one node. skewSeconds is reached linearly over skewInterval seconds,
	 * counted from startTimeNanos. endTimeNanos marks when the full skew is reached, and startTime
	 * is the wall-clock start in milliseconds.
	 */
	public static class ClockSkewFaultState {
		/**
		 * appliedSkewSeconds is not final because getSkewSecondsToApply overwrites it on each pass
		 * with the part of the skew currently applied.
		 */
		private int appliedSkewSeconds;    private final long endTimeNanos;    private final int skewInterval;    private final int skewSeconds;    private final long startTimeNanos;
		private final long startTime;
		
		public static ClockSkewFaultStateBuilder builder() { return new ClockSkewFaultStateBuilder(); }
		
		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof ClockSkewFaultState)) return false;
			final ClockSkewFaultState other = (ClockSkewFaultState) o;
			// canEqual lets a subclass refuse equality, which keeps equals symmetric.
			if (!other.canEqual(this)) return false;
			if (this.getAppliedSkewSeconds() != other.getAppliedSkewSeconds()) return false;
			if (this.getEndTimeNanos() != other.getEndTimeNanos()) return false;
			if (this.getSkewInterval() != other.getSkewInterval()) return false;
			if (this.getSkewSeconds() != other.getSkewSeconds()) return false;
			if (this.getStartTimeNanos() != other.getStartTimeNanos()) return false;
			if (this.getStartTime() != other.getStartTime()) return false;
			return true;
		}
		
		protected boolean canEqual(final Object other) { return other instanceof ClockSkewFaultState; }
		
		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getAppliedSkewSeconds();
			final long $endTimeNanos = this.getEndTimeNanos();
			// Folds the high 32 bits of the long into the low ones by XOR before mixing, as
			// Long.hashCode does.
			result = result * PRIME + (int) ($endTimeNanos >>> 32 ^ $endTimeNanos);
			result = result * PRIME + this.getSkewInterval();
			result = result * PRIME + this.getSkewSeconds();
			final long $startTimeNanos = this.getStartTimeNanos();
			result = result * PRIME + (int) ($startTimeNanos >>> 32 ^ $startTimeNanos);
			final long $startTime = this.getStartTime();
			result = result * PRIME + (int) ($startTime >>> 32 ^ $startTime);
			return result;
		}
		
		public ClockSkewFaultState(final int appliedSkewSeconds, final long endTimeNanos, final int skewInterval, final int skewSeconds, final long startTimeNanos, final long startTime) {
			this.appliedSkewSeconds = appliedSkewSeconds;  this.endTimeNanos = endTimeNanos;  this.skewInterval = skewInterval;  this.skewSeconds = skewSeconds;
			this.startTimeNanos = startTimeNanos; this.startTime = startTime;
		}
		
		public int getAppliedSkewSeconds() {    return this.appliedSkewSeconds;  }
		
		public long getEndTimeNanos() {    return this.endTimeNanos;  }
		
		public int getSkewInterval() {    return this.skewInterval;  }
		
		public int getSkewSeconds() {    return this.skewSeconds;  }
		
		public long getStartTimeNanos() { return this.startTimeNanos; }

		public long getStartTime() { return startTime; }

		@Override public String toString() {
			return "ClockSkewInducer.ClockSkewFaultState(appliedSkewSeconds=" + this.getAppliedSkewSeconds() + ", endTimeNanos=" + this.getEndTimeNanos()
					+ ", skewInterval=" + this.getSkewInterval() + ", skewSeconds=" + this.getSkewSeconds() + ", startTimeNanos=" + this.getStartTimeNanos() + ", startTime=" + this.getStartTime() + ")";
		}

		/**
		 * Any field left unset builds as zero.
		 */
		public static class ClockSkewFaultStateBuilder {
			private int appliedSkewSeconds; private long endTimeNanos;private int skewInterval;private int skewSeconds;
			private long startTimeNanos;
			private long startTime;
			
			ClockSkewFaultStateBuilder() { }
			
			public ClockSkewFaultStateBuilder appliedSkewSeconds(final int appliedSkewSeconds) {
				this.appliedSkewSeconds = appliedSkewSeconds;
				return this;
			}
			
			public ClockSkewFaultStateBuilder endTimeNanos(final long endTimeNanos) {
				this.endTimeNanos = endTimeNanos;
				return this;
			}
			
			public ClockSkewFaultStateBuilder skewInterval(final int skewInterval) {
				this.skewInterval = skewInterval;
				return this;
			}
			
			public ClockSkewFaultStateBuilder skewSeconds(final int skewSeconds) {
				this.skewSeconds = skewSeconds;
				return this;
			}
			
			public ClockSkewFaultStateBuilder startTimeNanos(final long startTimeNanos) {
				this.startTimeNanos = startTimeNanos;
				return this;
			}

			public ClockSkewFaultStateBuilder startTime(long startTime) {
				this.startTime = startTime;
				return this;
			}

			public ClockSkewFaultState build() {
				return new ClockSkewFaultState(this.appliedSkewSeconds, this.endTimeNanos, this.skewInterval, this.skewSeconds, this.startTimeNanos, this.startTime);
			}
			
			@Override public String toString() {
				return "ClockSkewInducer.ClockSkewFaultState.ClockSkewFaultStateBuilder(appliedSkewSeconds=" + this.appliedSkewSeconds + ", endTimeNanos="
						+ this.endTimeNanos + ", skewInterval=" + this.skewInterval
						+ ", skewSeconds=" + this.skewSeconds + ", startTimeNanos=" + this.startTimeNanos + ", startTime=" + this.startTime + ")";
			}
		}
	}
	
	/**
	 * Faults active on one node, keyed by fault. The class has no locking of its own and relies on
	 * the enclosing instance's lock.
	 */
	private static class NodeClockSkewState {
		private static final float SECOND_TO_NANO = 1000.0f * 1000 * 1000;
		private final Map<ClockSkewFault, ClockSkewFaultState> faultStates = new HashMap<>();

		/**
		 * A fault already present under the map's key equality is ignored, so applying it again
		 * does not restart its ramp.
		 */
		public void addSkewFault(ClockSkewFault fault) {
			if (faultStates.containsKey(fault)) {
				return;
			}

			faultStates.put(fault, ClockSkewFaultState.builder()
					.skewSeconds(fault.getSkewSeconds())
					.skewInterval(fault.getSkewIntervalSeconds())
					.appliedSkewSeconds(0)
					.startTimeNanos(System.nanoTime())
					.startTime(System.currentTimeMillis())
					.endTimeNanos((long) (System.nanoTime() + fault.getSkewIntervalSeconds() * SECOND_TO_NANO))
					.build());
		}

		/**
		 * Sums the skew of every fault at time now and stores each fault's share in
		 * appliedSkewSeconds. With no faults it returns 0. Example: skewSeconds 60 over 120 s, 30
		 * s after the start, gives a rate of 0.5 and a share of 15; past the end the share is 60.
		 */
		public int getSkewSecondsToApply(long now) {
			int skewSeconds = 0;
			for (ClockSkewFaultState faultState : faultStates.values()) {
				int faultSkew = 0;
				// Once strictly past the end time, the fault contributes its full skew.
				if (now > faultState.endTimeNanos) {
					faultSkew = faultSkew + faultState.skewSeconds;
				}
				else {
					float rate = (float)faultState.skewSeconds / (float)faultState.skewInterval;
					// Elapsed nanoseconds are converted to seconds and the product is cast to int,
					// which truncates toward zero. For -60 over 120 s at 30 s, this gives -15.
					faultSkew = (int)(rate * (now - faultState.startTimeNanos) / SECOND_TO_NANO);
				}

				skewSeconds = skewSeconds + faultSkew;
				faultState.appliedSkewSeconds = faultSkew;
			}

			return skewSeconds;
		}

		private boolean hasActiveFaults() {
			return !faultStates.isEmpty();
		}

		private void removeSkewFault(ClockSkewFault fault) {
			faultStates.remove(fault);
		}

		public void clearAllFaults() {
			faultStates.clear();
		}
	}

	/**
	 * Keys are the NodeMetadata objects first given. applyFault, heal and getSkewInfo match
	 * entries by id, so another object with the same id finds the existing entry.
	 */
	private final Map<NodeMetadata, NodeClockSkewState> nodeSkewStateMap = new HashMap<>();
	private final Thread runningThread;
	
	@Inject
	public ClockSkewInducer(final ContainerService containerService) {
		this.containerService = containerService;
		// Start our simple thread
		runningThread = new Thread(this);
		// Polling begins as soon as the instance is built.
		runningThread.start();
	}

	/**
	 * For each container of the fault, reuses the entry whose node id matches; otherwise it adds a
	 * new entry keyed by that container.
	 */
	public synchronized void applyFault(ClockSkewFault fault) {
		fault.getContainers().forEach(container -> {
			AtomicReference<NodeClockSkewState> matchingEntry = new AtomicReference<>();
			nodeSkewStateMap.entrySet().forEach(nodeEntry -> {
				if (nodeEntry.getKey().getId().equals(container.getId())) {
					matchingEntry.set(nodeEntry.getValue());
				}
			});
			if (matchingEntry.get() == null) {
				matchingEntry.set(new NodeClockSkewState());
				nodeSkewStateMap.put(container, matchingEntry.get());
			}

			matchingEntry.get().addSkewFault(fault);
		});
	}

	/**
	 * Writes the current skew for every tracked node and returns the set of nodes whose write
	 * failed but whose status leaves them in place.
	 */
	private synchronized Set<NodeMetadata> applySkew() {
		final long now = System.nanoTime();
		// Running nodes whose write failed; they are written again on the next pass.
		Set<NodeMetadata> unwritten = ConcurrentHashMap.newKeySet();

		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		// One task per node. Each task reads and updates only its own node's state, while the
		// calling thread holds the instance lock.
		nodeSkewStateMap.entrySet().stream().forEach(nodeEntry -> 
			tasks.add(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					int skew = nodeEntry.getValue().getSkewSecondsToApply(now);
					try {
						// A non-negative skew gets an explicit plus sign, so the file always holds
						// a signed number.
						String skewString = skew >= 0 ? "+" + skew : "" + skew;
	
						// This looks like it's only issuing something if it doesn't just find the pre-existing string in the file:
						String skewStringPattern = skew >= 0 ? "+" + skew : "\\" + skew;
						// grep -x matches the whole line. The file is rewritten only when the
						// current value is not already there.
						String script = String.format("grep -x \"%s\" \"%s\"; if [ \"$?\" != \"0\" ]; then echo \"%s\" > \"%s\"; fi", 
								skewStringPattern, FAKETIME_TIMESTAMP_FILE, skewString, FAKETIME_TIMESTAMP_FILE);
	
						containerService.runScript(ImmutableSet.of(nodeEntry.getKey()), script, true);
					} catch (Exception e) {
						// If this is because the container is to be destroyed or something (which
						// is the safest to assume),
						// we can't count on the faults staying in place and now should remove it
						// since it can't be undone.
						switch (containerService.getStatus(nodeEntry.getKey())) {
	
							// For these statuses the node's faults are cleared. Since the node is
							// not added to unwritten, removeCompletedNodes drops it on this same
							// pass.
							case TERMINATED :
							case ERROR :
							case UNRECOGNIZED :
								nodeEntry.getValue().clearAllFaults();
								break;
							// For any other status, the node is kept and its write is attempted
							// again on the next pass.
							default :
								unwritten.add(nodeEntry.getKey());
								break;
						}
					}
					return null;
				}
			}));
		// invokeAll waits for every task. Any task failure is rethrown unchecked to the caller.
		pool.invokeAll(tasks).forEach(future -> {
			try {
				future.get();
			} catch (InterruptedException| ExecutionException e) {
				throw new RuntimeException(e);
			}
		});
		return unwritten;
	}

	/**
	 * Drops nodes with no faults once their skew of 0 is written: a node whose faults were cleared
	 * is written by the applySkew call that precedes this, and stays while that write fails.
	 */
	private synchronized void removeCompletedNodes(Set<NodeMetadata> unwritten) {
		Set<NodeMetadata> completed = new HashSet<>();

		nodeSkewStateMap.entrySet().stream().forEach(nodeEntry -> {
			// Example: after undoFault empties a node and "+0" is written, the node is dropped. If
			// that write failed while the node was running, the node stays for another pass.
			if (!nodeEntry.getValue().hasActiveFaults() && !unwritten.contains(nodeEntry.getKey())) {
				completed.add(nodeEntry.getKey());
			}
		});

		completed.forEach(nmd -> {
			nodeSkewStateMap.remove(nmd);
		});
	}

	@Override
	public void run() {
		// The loop stops once the container service reports it is closed.
		while(!containerService.isClosed()) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}

			// The order matters. The skew is written before empty nodes are dropped, so a node
			// that has just been healed or undone gets "+0" written first. Both are one step under
			// the lock: a heal or undo between them would let the node be dropped unwritten.
			synchronized (this) {
				removeCompletedNodes(applySkew());
			}
		}
	}

	/**
	 * Removes the fault from every node. A node left with no faults gets "+0" written on the next
	 * pass and is then dropped.
	 */
	public synchronized void undoFault(ClockSkewFault fault) {
		nodeSkewStateMap.entrySet().forEach(nodeEntry -> nodeEntry.getValue().removeSkewFault(fault));
	}

	public synchronized void heal(final Set<? extends NodeMetadata> nodes) {
		// Clears all faults on those nodes:

		Set<NodeMetadata> toRemove = new HashSet<>();
		// Nodes not tracked at all get an empty state. The next pass then writes "+0" to their
		// file, and they are dropped afterwards.
		Set<NodeMetadata> missing = new HashSet<>();

		nodes.forEach(node -> {
			MutableBoolean found = new MutableBoolean();
			nodeSkewStateMap.keySet().forEach(nodeEntry -> {
				if (node.getId().equals(nodeEntry.getId())) {
					toRemove.add(nodeEntry);
					found.setValue(true);
				}
			});
			if (found.isFalse()) {
				missing.add(node);
			}
		});
		toRemove.forEach(node ->
			nodeSkewStateMap.get(node).clearAllFaults()
		);
		missing.forEach(node ->
			nodeSkewStateMap.put(node, new NodeClockSkewState())
		);
	}

	/**
	 * Result of getSkewInfo for one node: the fault states tracked for it, and the skew read back
	 * from its file.
	 */
	public static class NodeSkewInfo {
		private final List<ClockSkewFaultState> faultsState;
		private final int currentSkew;

		public List<ClockSkewFaultState> getFaultsState() {
			return faultsState;
		}

		public int getCurrentSkew() {
			return currentSkew;
		}

		public NodeSkewInfo(List<ClockSkewFaultState> faultsState, int currentSkew) {
			this.faultsState = faultsState;
			this.currentSkew = currentSkew;
		}
	}

	/**
	 * Reads each node's faketime file with cat and matches tracked states by node id. An untracked
	 * node gets an empty fault list.
	 */
	public synchronized Map<NodeMetadata, NodeSkewInfo> getSkewInfo(Set<? extends NodeMetadata> nodes) throws Exception {
		Map<? extends NodeMetadata, ExecResponse> skewResponses = containerService.runScript(nodes, String.format("cat '%s'", FAKETIME_TIMESTAMP_FILE), true);

		Map<NodeMetadata, NodeSkewInfo> result = new HashMap<>();
		nodes.forEach(node -> {
			AtomicReference<NodeClockSkewState> matchingEntry = new AtomicReference<>();
			nodeSkewStateMap.entrySet().forEach(nodeEntry -> {
				if (nodeEntry.getKey().getId().equals(node.getId())) {
					matchingEntry.set(nodeEntry.getValue());
				}
			});

			List<ClockSkewFaultState> faultStates = new ArrayList<>();
			if (matchingEntry.get() != null) {
				// The list holds the same state objects the poller updates, so their
				// appliedSkewSeconds can change after this returns.
				faultStates.addAll(matchingEntry.get().faultStates.values());
			}
			// A missing response or a non-zero exit status counts as a skew of "0".
			String skewString = skewResponses.get(node) != null ? skewResponses.get(node).getExitStatus() == 0 ?  skewResponses.get(node).getOutput() : "0" : "0";
			int skew = 0;
			if (!StringUtils.isBlank(skewString)) {
				// Strips the plus sign before parsing: "+15\n" gives 15, and "-15" gives -15.
				skew = Integer.parseInt(skewString.trim().replaceAll("\\+",""));
			}

			result.put(node, new NodeSkewInfo(faultStates, skew));
		});

		return result;
	}
}
