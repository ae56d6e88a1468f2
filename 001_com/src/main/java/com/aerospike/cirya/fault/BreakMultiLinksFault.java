/*
 * Cuts or heals traffic from every source node to every destination node at once, and can also
 * describe the same fault as a set of single-link faults. apply and undo build one task per
 * destination, each passing the whole source set to NetworkBreaker, then run the tasks in parallel
 * on the common ForkJoinPool and wait for all of them before returning. getEquivalentFaults
 * builds, once and lazily, the source-by-destination cross product of BreakLinkFault objects
 * through FaultFactory.
 */
package com.aerospike.cirya.fault;

import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreakMultiLinksFault implements ComposedFault {
    private final static Logger log = LoggerFactory.getLogger(BreakMultiLinksFault.class);

    private final FaultFactory faultFactory;
    private final NetworkBreaker networkBreaker;
    private final Set<? extends NodeMetadata> destContainers;
    private final Set<? extends NodeMetadata> srcContainers;
    /**
     * Caches the equivalent-fault set: null means not computed yet, and the reference object
     * itself marks a computed null result.
     */
    private final AtomicReference<Object> equivalentFaults = new AtomicReference<>();

    @Inject
    public BreakMultiLinksFault(NetworkBreaker networkBreaker, FaultFactory faultFactory,
                                @Assisted("src") Set<? extends NodeMetadata> srcContainers,
                                @Assisted("dest") Set<? extends NodeMetadata> destContainers) {
        this.networkBreaker = networkBreaker;
        this.faultFactory = faultFactory;
        this.srcContainers = srcContainers;
        this.destContainers = destContainers;
    }

    /**
     * Example: 2 sources and 3 destinations give 6 factory calls, and the HashSet ends with fewer
     * only if the factory returns faults that compare equal; an empty source or destination set
     * gives an empty result.
     */
    private Set<ClusterFault> createFaults() {
        Set<ClusterFault> faults = new HashSet<ClusterFault>();
        destContainers.stream().forEach(destContainer -> {
            srcContainers.stream().forEach(srcContainer -> {
                faults.add(faultFactory.createBreakLinkFault(srcContainer, destContainer));
            });
        });
        return faults;
    }

    @Override
    public void apply() throws Exception {
        breakOrHealLinks(true);
    }

    private void breakOrHealLinks(boolean breakLink) throws Exception {
        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
        destContainers.stream().forEach(destContainer -> {
            tasks.add(new Callable<Void>(){
                @Override
                public Void call() throws Exception {
                    try{
                        if (breakLink) {
                            log.info("Breaking link {} -> {}", srcContainers.stream().map(srcContainer-> srcContainer.getName()).collect(Collectors.toSet()), destContainer.getName());
                            networkBreaker.breakLinks(destContainer,
                                    srcContainers,
                                    Collections.emptySet());
                        } else {
                            log.info("Healing link {} -> {}", srcContainers.stream().map(srcContainer-> srcContainer.getName()).collect(Collectors.toSet()), destContainer.getName());
                            networkBreaker.healLinks(destContainer,
                                    srcContainers,
                                    Collections.emptySet());
                        }
                        return null;
                    }
                    catch (Exception e){
                        // Wrapping here means a failure reaches future.get below as an
                        // ExecutionException whose cause is this RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            });
        });
        // invokeAll blocks until every task has finished, so all destinations are attempted even
        // when one fails; the first failed future in list order then rethrows, wrapped again in a
        // RuntimeException. With no destinations the list is empty and nothing happens.
        pool.invokeAll(tasks).forEach((final Future<Void> future) -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void undo() throws Exception {
        breakOrHealLinks(false);
    }

    @Override
    public String toString() {
        return String.format("BreakLink(%s -> %s)", srcContainers.stream().map(srcContainer-> srcContainer.getName()).collect(Collectors.toSet()),
                destContainers.stream().map(destContainer-> destContainer.getName()).collect(Collectors.toSet()));
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read inside
     * the lock keeps two threads from both calling createFaults.
     */
    @Override
    public Set<ClusterFault> getEquivalentFaults() {
        Object value = equivalentFaults.get();
        if (value == null) {
            synchronized (equivalentFaults) {
                value = equivalentFaults.get();
                if (value == null) {
                    final Set<ClusterFault> actualValue = createFaults();
                    value = actualValue == null ? equivalentFaults : actualValue;
                    equivalentFaults.set(value);
                }
            }
        }
        // Turns the sentinel back into null; otherwise every call returns the same cached set.
        return (Set<ClusterFault>) (value == equivalentFaults ? null : value);
    }
}
