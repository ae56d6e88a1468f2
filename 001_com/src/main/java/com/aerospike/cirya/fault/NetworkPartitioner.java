/*
 * Models a network split as a map from each node to the set of nodes it can still reach, built
 * from groups of nodes that are fully linked inside and cut off from one another. Each partition
 * method chooses such groups from a node set and hands them to partitionByConnectedComponents,
 * which merges one clique per group into a single link map. complement derives the links absent
 * from such a map, relative to a full mesh over every node the map mentions; callers treat those
 * as the links to break. No state is held between calls.
 */
package com.aerospike.cirya.fault;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jclouds.compute.domain.NodeMetadata;

@Singleton
public class NetworkPartitioner {

    @Getter
    @ToString
    @AllArgsConstructor
    public static class NetworkPartition {

        /**
         * The groups exactly as passed to partitionByConnectedComponents.
         */
        private final Set<Set<? extends NodeMetadata>> connectedComponents;
        /**
         * Directed reachability: each node maps to the peers it can reach, never to itself, as
         * built by clique.
         */
        private final Map<NodeMetadata, Set<NodeMetadata>> links;
    }

    /**
     * Each node maps to a new set of all the other nodes, so {a,b,c} gives a→{b,c}, b→{a,c},
     * c→{a,b}. A lone node maps to an empty set, and an empty input gives an empty map.
     */
    public Map<NodeMetadata, Set<NodeMetadata>> clique(Set<? extends NodeMetadata> nodes) {
        Map<NodeMetadata, Set<NodeMetadata>> links = new HashMap<>();
        for (NodeMetadata node : nodes) {
            HashSet<NodeMetadata> nodeLinks = new HashSet<>(nodes);
            nodeLinks.remove(node);
            links.put(node, nodeLinks);
        }
        return links;
    }

    /**
     * Returns all the connections that are not connected in the given clique map.
     * It's identical to a logical complement
     * operation in set theory with complete graphs as the universal set.
     */
    public Map<NodeMetadata, Set<NodeMetadata>> complement(Map<NodeMetadata, Set<NodeMetadata>> links) {
        // A node present only as a key with an empty set still enters the universe, which is why
        // single-node partitions yield a complement covering every ordered pair.
        Set<NodeMetadata> allNodes = getAllNodes(links);
        return complement(links, allNodes);
    }

    /**
     * Returns all the connections that are not connected in the given clique map.
     * It's identical to a logical complement
     * operation in set theory with complete graphs as the universal set.
     */
    public Map<NodeMetadata, Set<NodeMetadata>> complement(
            Map<NodeMetadata, Set<NodeMetadata>> links,
            Set<NodeMetadata> allNodes) {
        Map<NodeMetadata, Set<NodeMetadata>> clique = clique(allNodes);
        Map<NodeMetadata, Set<NodeMetadata>> complement = new HashMap<>();

        for (Entry<NodeMetadata, Set<NodeMetadata>> cliqueLink : clique.entrySet()) {
            NodeMetadata src = cliqueLink.getKey();
            for (NodeMetadata dest : cliqueLink.getValue()) {
                // A link counts as present only when src is a key and its set holds dest;
                // direction matters, so with a→b present but b→a absent only b→a lands in the
                // complement.
                if (!(links.containsKey(src) && links.get(src).contains(dest))) {
                    // Sources with nothing missing get no key, so a fully connected input yields
                    // an empty map.
                    if (!complement.containsKey(src)) {
                        complement.put(src, new HashSet<NodeMetadata>());
                    }
                    complement.get(src).add(dest);
                }
            }
        }
        return complement;
    }

    public Set<NodeMetadata> getAllNodes(Map<NodeMetadata, Set<NodeMetadata>> links) {
        Set<NodeMetadata> allNodes = new HashSet<>();
        for (Entry<NodeMetadata, Set<NodeMetadata>> entries : links.entrySet()) {
            allNodes.add(entries.getKey());
            allNodes.addAll(entries.getValue());
        }
        return allNodes;
    }

    public NetworkPartition partitionIntoHalves(Set<? extends NodeMetadata> nodes) {
        ArrayList<NodeMetadata> nodeList = new ArrayList<>(nodes);
        // Halves follow the input set's iteration order; with 5 nodes, the first 2 form one side
        // and the remaining 3 the other.
        Set<NodeMetadata> split1 = new HashSet<>(nodeList.subList(0, nodes.size() / 2));
        Set<NodeMetadata> split2 = new HashSet<>(nodeList.subList(nodes.size() / 2, nodes.size()));
        return partitionByConnectedComponents(ImmutableSet.of(split1, split2));
    }

    public NetworkPartition partitionToSingleNodes(Set<? extends NodeMetadata> nodes) {
        Set<Set<? extends NodeMetadata>> components = new HashSet<>();
        for(NodeMetadata node: nodes) {
            // Every component holds one node, so each node maps to an empty link set.
            components.add(ImmutableSet.of(node));
        }
        return partitionByConnectedComponents(components);
    }

    public NetworkPartition partitionByConnectedComponents(
            Set<Set<? extends NodeMetadata>> connectedComponents) {
        Map<NodeMetadata, Set<NodeMetadata>> links = new HashMap<>();
        for (Set<? extends NodeMetadata> component : connectedComponents) {
            // putAll overwrites by key, so a node listed in several components keeps only the
            // links of the component iterated last.
            links.putAll(clique(component));
        }
        return new NetworkPartition(connectedComponents, links);
    }

    public NetworkPartition partitionByRatio(
            Set<? extends NodeMetadata> nodes,
            boolean randomize,
            int[] splitRatios)
            throws Exception {

        // Ratios are relative weights; they are scaled below to node counts.
        List<Integer> componentSizes = new ArrayList<>();
        int sum = 0;
        for (int ratio : splitRatios) {
            componentSizes.add(ratio);
            sum += ratio;
        }

        List<NodeMetadata> nodeList = new ArrayList<>(nodes);

        if (randomize) {
            Collections.shuffle(nodeList);
        }

        // All-zero or empty ratios give one component holding every node, with no split.
        if (sum == 0) {
            return partitionByConnectedComponents(ImmutableSet.of(nodes));
        }

        final int sumTemp = sum;
        // Integer division floors each size; with 10 nodes and ratios {1,2}, sum 3 gives sizes 3
        // and 6, leaving one node for the last component to absorb.
        componentSizes = componentSizes
                .stream()
                .map(ratio -> (ratio * nodes.size()) / sumTemp)
                .collect(Collectors.toList());

        Set<Set<? extends NodeMetadata>> components = new LinkedHashSet<>();
        // MutableInt lets the lambda below advance counters it cannot reassign as locals.
        MutableInt currentComponentNodeIndex = new MutableInt();
        MutableInt currentComponentIndex = new MutableInt();

        // The last component takes all remaining nodes left over by rounding.
        final int numComponents = componentSizes.size();
        componentSizes.stream().forEach(size -> {
            // Continuing the example, the first component takes indices 0 to 3 and the last runs
            // from 3 to the end, so it holds 7 nodes. Because components is a set, two empty
            // components are equal and collapse into one.
            components.add(new LinkedHashSet<>(nodeList.subList(
                    currentComponentNodeIndex.getValue(),
                    currentComponentIndex.getValue().equals((numComponents - 1)) ? nodes.size()
                            : currentComponentNodeIndex.getValue() + size)));
            currentComponentNodeIndex.add(size);
            currentComponentIndex.increment();
        });
        return partitionByConnectedComponents(components);
    }
}
