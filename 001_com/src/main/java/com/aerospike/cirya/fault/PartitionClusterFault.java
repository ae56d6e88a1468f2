/*
 * Applies a NetworkPartition as a fault by breaking every link the partition lacks, and undoes it
 * by healing those same links. Both directions run through breakOrHealLinks, which recomputes the
 * missing links via NetworkPartitioner.complement, schedules per-destination link calls and
 * per-source public-port calls on NetworkBreaker, and runs them all on the common ForkJoinPool.
 * createFaults expresses the same missing links as one break-link fault per ordered pair, exposed
 * lazily as equivalentFaults. toString prints the components as node names in JSON.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.fault.NetworkPartitioner.NetworkPartition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Data;
import lombok.Getter;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PartitionClusterFault implements ComposedFault {

    private static final Logger log = LoggerFactory.getLogger(PartitionClusterFault.class);

    /**
     * Lombok's lazy getter runs createFaults on first access and caches the result, so it sees the
     * partitioner and partition the constructor has already set.
     */
    @Getter(lazy = true)
    private final Set<ClusterFault> equivalentFaults = createFaults();
    private final FaultFactory faultFactory;
    private final NetworkBreaker networkBreaker;
    private final NetworkPartition networkPartition;
    private final NetworkPartitioner partitioner;
    private final ObjectMapper objectMapper;

    @Inject
    public PartitionClusterFault(
            NetworkBreaker networkBreaker,
            NetworkPartitioner partitioner,
            FaultFactory faultFactory,
            ObjectMapper objectMapper,
            @Assisted
            NetworkPartition networkPartition) {
        this.networkPartition = networkPartition;
        this.partitioner = partitioner;
        this.networkBreaker = networkBreaker;
        this.faultFactory = faultFactory;
        this.objectMapper = objectMapper;
    }

    @Override
    public void apply() throws Exception {
        breakOrHealLinks(true);
    }

    /**
     * Breaks or heals, in parallel, every link missing from the partition.
     */
    private void breakOrHealLinks(boolean breakLinks) {
        // The universe is only the nodes named in the partition's links, so a node absent from the
        // map is never touched.
        Map<NodeMetadata, Set<NodeMetadata>> linksToBreak = partitioner.complement(networkPartition.getLinks());

        // Inverts source→dests into dest→sources so each destination gets a single breakLinks call
        // listing all its sources; a→{c} and b→{c} become c→{a,b}.
        Map<NodeMetadata, Set<NodeMetadata>> destToSourcesMap = new HashMap<>();

        linksToBreak.forEach((source, dests) -> {
            dests.forEach(dest -> {
                if (!destToSourcesMap.containsKey(dest)) {
                    destToSourcesMap.put(dest, new HashSet<>());
                }
                destToSourcesMap.get(dest).add(source);
            });
        });

        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<>();

        // One task per destination handles inter-node links.
        destToSourcesMap.entrySet().stream().forEach(e -> {
            tasks.add(() -> {
                try {
                    log.info("{} links for: {}",
                            (breakLinks ? "Breaking" : "Healing"),
                            e.getKey());
                    if (breakLinks) {
                        networkBreaker.breakLinks(
                                e.getKey(),
                                e.getValue(),
                                Collections.emptySet());
                    } else {
                        networkBreaker.healLinks(
                                e.getKey(),
                                e.getValue(),
                                Collections.emptySet());
                    }
                    return null;
                } catch (Exception e1) {
                    log.error("Error {} links to {} from {}",
                            breakLinks ? "breaking" : "healing",
                            e.getKey(),
                            e.getValue()
                                    .stream()
                                    .map(nmd -> nmd.getName()).collect(Collectors.toList()));
                    // Rethrowing unchecked makes the failure surface through the task's Future.
                    throw new RuntimeException(e1);
                }
            });
        });

        // A second task per source handles public ports toward its unreachable peers.
        linksToBreak.entrySet().stream().forEach(e -> {
            tasks.add(() -> {
                try {
                    log.info("{} public links for: {}",
                            (breakLinks ? "Breaking" : "Healing"),
                            e.getKey());
                    if (breakLinks) {
                        networkBreaker.blockPublicTcpPorts(e.getKey(), e.getValue());
                    } else {
                        networkBreaker.healPublicPorts(e.getKey(), e.getValue());
                    }
                    return null;
                } catch (Exception e1) {
                    log.error("Error {} public links to {} from {}",
                            breakLinks ? "breaking" : "healing",
                            e.getKey(),
                            e.getValue()
                                    .stream()
                                    .map(nmd -> nmd.getName()).collect(Collectors.toList()));
                    throw new RuntimeException(e1);
                }
            });
        });

        // invokeAll blocks until every task has finished, and one failure does not cancel the
        // others.
        List<Future<Void>> futures = pool.invokeAll(tasks);
        futures.forEach(f -> {
            try {
                // get rethrows a task failure as ExecutionException, which is wrapped again, so
                // the first failed task in list order aborts the loop.
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });

    }

    public Set<ClusterFault> createFaults() {
        Set<ClusterFault> faults = new HashSet<>();
        Map<NodeMetadata, Set<NodeMetadata>> linksToBreak = partitioner.complement(networkPartition.getLinks());
        for (Entry<NodeMetadata, Set<NodeMetadata>> connection : linksToBreak.entrySet()) {
            NodeMetadata src = connection.getKey();
            // One fault per ordered pair, so splitting {a,b} into two singletons yields faults for
            // a→b and b→a.
            for (NodeMetadata dest : connection.getValue()) {
                faults.add(faultFactory.createBreakLinkFault(src, dest));
            }
        }
        return faults;
    }

    @Override
    public void undo() throws Exception {
        breakOrHealLinks(false);
    }

    protected Set<Set<String>> toNodeNameSet(Set<Set<? extends NodeMetadata>> connectedComponents) {
        // Collecting to sets drops duplicate node names and duplicate name groups.
        return connectedComponents.stream().map(e -> e.stream().map(nmd -> nmd.getName())
                .collect(Collectors.toSet())).collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        try {
            return String.format("PartitionClusterFault(%s)",
                    objectMapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(toNodeNameSet(networkPartition.getConnectedComponents())));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        }
    }

}
