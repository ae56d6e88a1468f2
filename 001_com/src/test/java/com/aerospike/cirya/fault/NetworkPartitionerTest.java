/*
 * Exercises NetworkPartitioner on ordered sets of RUNNING nodes named n0, n1 and so on. The checks
 * cover splitting by ratio, building a partition from given components, taking the complement of
 * its links to find the links to break, and splitting into single nodes. Building the sets as
 * LinkedHashSets keeps node order fixed, so the first component of a ratio split can be compared
 * with the first nodes.
 */
package com.aerospike.cirya.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.junit.Test;

public class NetworkPartitionerTest {

    private final NetworkPartitioner partitioner = new NetworkPartitioner();

    private static Set<NodeMetadata> nodes(int n) {
        return IntStream.range(0, n).mapToObj(i -> new NodeMetadataBuilder().ids("n" + i)
                .status(NodeMetadata.Status.RUNNING).build()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static List<Integer> sizes(NetworkPartitioner.NetworkPartition partition) {
        return partition.getConnectedComponents().stream().map(Set::size).collect(Collectors.toList());
    }

    @Test
    public void ratiosSplitInOrderAndTheLastPartTakesTheRest() throws Exception {
        Set<NodeMetadata> ten = nodes(10);
        // Ratio 1:2 of ten nodes: the first part gets 10 × 1/3 = 3 nodes, the first three in
        // order, and the last part takes the remaining 7.
        NetworkPartitioner.NetworkPartition partition = partitioner.partitionByRatio(ten, false, new int[]{1, 2});
        assertEquals(List.of(3, 7), sizes(partition));
        assertEquals(new ArrayList<>(ten).subList(0, 3), new ArrayList<>(partition.getConnectedComponents().iterator().next()));
        // Passing true for the flag still gives sizes 3 and 7, and an empty ratio array leaves all
        // ten in one component.
        assertEquals(List.of(3, 7), sizes(partitioner.partitionByRatio(ten, true, new int[]{1, 2})));
        assertEquals(List.of(10), sizes(partitioner.partitionByRatio(ten, false, new int[0])));
    }

    @Test
    public void linksToBreakAreTheComplementOfTheParts() {
        List<NodeMetadata> three = new ArrayList<>(nodes(3));
        NetworkPartitioner.NetworkPartition partition = partitioner.partitionByConnectedComponents(
                ImmutableSet.of(ImmutableSet.of(three.get(0), three.get(1)), ImmutableSet.of(three.get(2))));
        // For each node, the complement lists the nodes it must no longer reach: n0, grouped with
        // n1, gets {n2}, and n2 gets {n0, n1}.
        Map<NodeMetadata, Set<NodeMetadata>> cut = partitioner.complement(partition.getLinks(), new LinkedHashSet<>(three));
        assertEquals(ImmutableSet.of(three.get(2)), cut.get(three.get(0)));
        assertEquals(ImmutableSet.of(three.get(0), three.get(1)), cut.get(three.get(2)));
        // With every node in its own part, no node keeps a link to any other.
        assertTrue(partitioner.partitionToSingleNodes(new LinkedHashSet<>(three)).getLinks().values().stream().allMatch(Set::isEmpty));
    }
}
