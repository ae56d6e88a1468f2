package com.aerospike.cirya.fault;

import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.NodeMetadata;

/**
 * Apply a clock skew fault to a cluster of containers.
 */
public class ClusterClockSkewFault implements ComposedFault { 

	private final int clusterSkewSeconds;
	private final int skewIntervalSeconds;
	private final Set<? extends NodeMetadata> containers;
	private final FaultFactory faultFactory;

	/**
	 * Holds null until first computed. When createFaults returns null, it holds itself as a marker
	 * for that result.
	 */
	private final AtomicReference<Object> equivalentFaults = new AtomicReference<>();

	/**
	 * @param faultFactory
	 * @param clusterSkewSeconds is the amount in seconds to skew the clocks over the cluster
	 * @param skewIntervalSeconds is the amount of time in seconds over which to skew the clocks
	 * @param containers is the set of containers to skew
	 */
	@Inject
	public ClusterClockSkewFault(final FaultFactory faultFactory, 
			@Assisted("clusterSkewSeconds") final int clusterSkewSeconds, 
			@Assisted("skewIntervalSeconds") final int skewIntervalSeconds, 
			@Assisted("containers") final Set<? extends NodeMetadata> containers) {
		this.faultFactory = faultFactory;
		this.clusterSkewSeconds = clusterSkewSeconds;
		this.skewIntervalSeconds = skewIntervalSeconds;
		this.containers = containers;
	}

	/**
	 * Sub-faults are applied in parallel on the common pool. Waits for all of them, and rethrows
	 * the first failure as a RuntimeException.
	 */
	@Override
	public void apply() throws Exception {
		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		getEquivalentFaults().stream().forEach(fault -> tasks.add(() -> {
			fault.apply();
			return null;
		}));
		pool.invokeAll(tasks).forEach(future -> {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Sub-faults are undone one at a time. An exception stops the remaining undos.
	 */
	@Override
	public void undo() throws Exception {
		for (final ClusterFault fault : getEquivalentFaults()) {
			fault.undo();
		}
	}

	/**
	 * One container takes the whole skew. With several, the first and last in set iteration order
	 * take the extremes and the rest are random.
	 */
	public Set<ClusterFault> createFaults() {

		//
		// Build a set of aggregate options
		//

		if (containers.isEmpty()) {
			return Collections.emptySet();
		} else {
			Set<ClusterFault> faults = new HashSet<>();
			if (containers.size() == 1) {
				faults.add(faultFactory.createClockSkewFault(clusterSkewSeconds, skewIntervalSeconds, containers));
				return faults;
			} else {
				// 
				// We want to 1st and the last to have clock skews and then skew a random amount the others
				// 
				// 1/2 clusterClockSkewSeconds in the negative direction
				final int minSkewSeconds = -(Math.abs(clusterSkewSeconds) / 2);
				// what ever is left in the positive direction
				final int maxSkewSeconds = -minSkewSeconds + Math.abs(clusterSkewSeconds % 2);

				final List<? extends NodeMetadata> containerList = containers.stream().collect(Collectors.toList());
				final NodeMetadata minContainer = containerList.get(0);
				final NodeMetadata maxContainer = containerList.get(containerList.size() - 1);

				faults.add(faultFactory.createClockSkewFault(minSkewSeconds, skewIntervalSeconds, ImmutableSet.of(minContainer)));
				faults.add(faultFactory.createClockSkewFault(maxSkewSeconds, skewIntervalSeconds, ImmutableSet.of(maxContainer)));

				final Random r = new Random();
				containerList.forEach(container -> {
					// Compared by reference, so only those two exact instances are skipped.
					if (container != minContainer && container != maxContainer) {
						// The result lies in [minSkewSeconds, minSkewSeconds + |clusterSkewSeconds|
						// - 1], or is minSkewSeconds for a zero skew.
						final int randomSkew = minSkewSeconds + r.nextInt(Math.max(1, Math.abs(clusterSkewSeconds)));
						faults.add(faultFactory.createClockSkewFault(randomSkew, skewIntervalSeconds, ImmutableSet.of(container)));
					}
				});
			}
			return faults;
		}
	}

	@Override
	public String toString() {
		// Calling this creates the equivalent faults if they do not exist yet.
		return String.format("ClusterClockSkew skew:%d skew-interval:%d [%s]", clusterSkewSeconds, skewIntervalSeconds, StringUtils.join(getEquivalentFaults(), ","));
	}

	//
	// Data getters
	//

	public int getClusterSkewSeconds() {
		return clusterSkewSeconds;
	}

	public int getSkewIntervalSeconds() {
		return skewIntervalSeconds;
	}

	public Set<? extends NodeMetadata> getContainers() {
		return containers;
	}

	public FaultFactory getFaultFactory() {
		return faultFactory;
	}

	/**
	 * Computed once and then reused, so apply, undo and toString all see the same random skews.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Set<ClusterFault> getEquivalentFaults() {
		// This getter is here to use a lazy singleton for getEquivalentFaults()
		Object value = equivalentFaults.get();
		if (value == null) {
			synchronized(equivalentFaults) {
				value = equivalentFaults.get();
				if (value == null) {
					final Set<ClusterFault> actualValue = createFaults();
					value = actualValue == null ? equivalentFaults : actualValue;
					equivalentFaults.set(value);
				}
			}
		}
		// Returns null when createFaults returned null.
		return value == equivalentFaults ? null : (Set<ClusterFault>)value;
	}
}
