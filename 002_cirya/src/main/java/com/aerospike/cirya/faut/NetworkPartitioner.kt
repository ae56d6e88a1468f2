/*
 * Splits a node set into network components in three ways (two halves, one node each, or weighted
 * ratios) and turns any partition into the directed links that must be cut. linksToBreak links
 * every node to the rest of its own component through clique, then complement lists for each node
 * every other node it is not linked to, which means the nodes in other components. The class keeps
 * no state between calls.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.model.Node

import javax.inject.Singleton

import org.apache.commons.lang3.mutable.MutableInt

@Singleton
class NetworkPartitioner {

    // Partition on the basis of a division of the nodes into two halves, in iteration order.
    fun partitionIntoHalves(nodes: Set<Node>): Set<Set<Node>> {
        val nodeList = ArrayList(nodes)
        // With 5 nodes the halves get 2 and 3 nodes, so the extra node goes in the second half.
        // With no nodes both halves are equal empty sets, so the result holds one component.
        val split1 = HashSet(nodeList.subList(0, nodes.size / 2))
        val split2 = HashSet(nodeList.subList(nodes.size / 2, nodes.size))
        return setOf(split1, split2)
    }
    
    // Partition on the basis of single-node components.
    fun partitionToSingleNodes(nodes: Set<Node>): Set<Set<Node>> {
        return nodes.map { setOf(it) }.toSet()
    }
    
    
    // Partition on the basis of random or ordered components. 
    @Throws(Exception::class)
    fun partitionByRatio(nodes: Set<Node>, randomize: Boolean, splitRatios: IntArray): Set<Set<Node>> {
        val componentSizes = mutableListOf<Int>()
        var sum = 0
        splitRatios.map{componentSizes.add(it); sum += it}
        val nodeList = ArrayList(nodes)
        if (randomize) {
            nodeList.shuffle()
        }
        // A zero total weight returns all nodes as one component. The check comes after the sum is
        // taken, so the scaling below never divides by zero.
        if (sum == 0) {
            return setOf(nodes)
        }
        // Sizes are scaled by integer division. For example, 5 nodes with ratios 1,1,1 give sizes
        // 1,1,1, and the last component then takes the leftover nodes 2 to 4. For non-negative
        // ratios each size rounds down, so their total never exceeds the node count.
        componentSizes.replaceAll { it * nodes.size / sum}
        val components = LinkedHashSet<Set<Node>>()
        val currentComponentNodeIndex = MutableInt()
        val currentComponentIndex = MutableInt()
        val numComponents = componentSizes.size
        for (componentSize in componentSizes) {
            // The last component takes all remaining nodes
            val subComponent = LinkedHashSet(
                nodeList.subList(
                    currentComponentNodeIndex.value,
                    if (currentComponentIndex.value != numComponents - 1) currentComponentNodeIndex.value + componentSize else nodes.size
                )
            )
            components.add(subComponent)
            currentComponentNodeIndex.add(componentSize)
            currentComponentIndex.increment()
        }
        return components;
    }


    // Find the links that have to be broken between nodes in different components.

    fun linksToBreak(partition: Set<Set<Node>>): Map<Node, Set<Node>> {
        val links = HashMap<Node, Set<Node>>()
        partition.forEach{
            val cliqueLinks = clique(it)
            links += cliqueLinks
        }
        // For partition {{A,B},{C}} the clique map is A:{B}, B:{A}, C:{}. The complement is A:{C},
        // B:{C}, C:{A,B}, so each cut link appears in both directions, and nodes with nothing to
        // cut are left out.
        return complement(links)
    }

    private fun clique(nodes: Set<Node>): Map<Node, Set<Node>> {
        val links = HashMap<Node, Set<Node>>()
        for (node in nodes) {
            val nodeLinks = HashSet(nodes)
            nodeLinks.remove(node) // Remove self-links
            links.put(node, nodeLinks)
        }
        return links
    }

    private fun complement(links: Map<Node, Set<Node>>): Map<Node, Set<Node>> {
        val allNodes = getAllNodes(links)
        return complement(links, allNodes)
    }

    private fun complement(links: Map<Node, Set<Node>>,
                           allNodes: MutableSet<Node>): Map<Node, Set<Node>> {
        val clique = clique(allNodes)
        val complement = HashMap<Node, Set<Node>>()
        for ((src, value) in clique) {
            for (dest in value) {
                if (!(links.containsKey(src) && links[src]!!.contains(dest))) {
                    if (!complement.containsKey(src)) {
                        complement[src] = HashSet<Node>()
                    }
                    (complement[src]!! as MutableSet<Node>).add(dest)
                }
            }
        }
        return complement
    }

    private fun getAllNodes(links: Map<Node, Set<Node>>): MutableSet<Node> {
        val allNodes = HashSet<Node>()
        for ((node, value) in links) {
            allNodes.add(node)
            allNodes.addAll(value)
        }
        return allNodes
    }
}
