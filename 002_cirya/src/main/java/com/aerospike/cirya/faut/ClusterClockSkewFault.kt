/*
 * Spreads a total clock skew across a cluster by building one single-node ClockSkewFault per node
 * when the object is constructed, then applying them together. With two or more nodes, one node
 * gets the lowest skew and another the highest, so their gap equals the magnitude of the cluster
 * skew. Every other node gets a random skew in between. undo heals the same per-node faults that
 * apply set.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.model.Node
import com.google.common.collect.ImmutableSet
import com.google.inject.assistedinject.Assisted
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.Future
import java.util.Random
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class ClusterClockSkewFault @Inject constructor(
        val faultFactory: FaultFactory,
        @Assisted("clusterSkewSeconds") val clusterSkewSeconds: Int,
        @Assisted("skewIntervalSeconds") val skewIntervalSeconds: Int,
        @Assisted("nodes") val nodes: Set<Node>)
    : ComposedFault {

    /**
     * Built once during construction, after the constructor properties are set, so the random
     * skews are drawn here and never redrawn.
     */
    override val equivalentFaults: Set<ClusterFault> = createFaults()

    @Throws(Exception::class)
    override fun apply() {
        // The faults run in parallel on the shared common pool. invokeAll returns only after every
        // task has finished, so every node is attempted before any failure surfaces.
        val pool = ForkJoinPool.commonPool()
        val tasks = ArrayList<Callable<Void?>>()

        equivalentFaults.forEach { fault ->
            tasks.add(Callable {
                fault.apply()
                null
            })
        }
        val list: List<Future<Void?>> = pool.invokeAll(tasks)
        list.forEach { future ->
            try {
                future.get()
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            }
        }
    }

    @Throws(Exception::class)
    override fun undo() {
        // Heals one node after another, and an exception stops the loop, leaving later nodes
        // skewed.
        equivalentFaults.forEach { it.undo() }
    }

    override fun toString(): String {
        return String.format("ClusterClockSkew skew:%d skew-interval:%d [%s]",
                clusterSkewSeconds,
                skewIntervalSeconds,
                StringUtils.join(equivalentFaults, ","))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The randomly drawn per-node skews are not compared, so instances with the same settings
        // and nodes are equal even when their faults differ.
        if (other !is ClusterClockSkewFault) return false
        if (clusterSkewSeconds != other.clusterSkewSeconds) return false
        if (skewIntervalSeconds != other.skewIntervalSeconds) return false
        if (nodes != other.nodes) return false
        return true
    }

    override fun hashCode(): Int {
        var result = clusterSkewSeconds
        result = 31 * result + skewIntervalSeconds
        result = 31 * result + nodes.hashCode()
        return result
    }

    private fun createFaults(): Set<ClusterFault> {
        if (nodes.isEmpty()) {
            return emptySet()
        }
        val faults = HashSet<ClusterFault>()
        // Here the skew keeps its sign, while the split below uses only its magnitude.
        if (nodes.size == 1) {
            // A single skew in the cluster - trivial case
            faults.add(faultFactory.createClockSkewFault(clusterSkewSeconds, skewIntervalSeconds, nodes, true))
            return faults
        }
        // Example: 5 or -5 gives min -(5/2) = -2 and max 2 + |5 % 2| = 3, a spread of 5, and 4
        // gives -2 and 2.
        val minSkewSeconds = -(Math.abs(clusterSkewSeconds) / 2)
        val maxSkewSeconds = -minSkewSeconds + Math.abs(clusterSkewSeconds % 2)

        // The extremes go to the first and last nodes in the set's iteration order, which are
        // distinct because there are at least two nodes.
        val containerList: List<Node> = nodes.toList()
        val minContainer: Node = containerList.get(0)
        val maxContainer: Node = containerList.get(containerList.size - 1)

        // These faults apply specifically to this Node - a direct application of a skew on the node.
        faults.add(faultFactory.createClockSkewFault(minSkewSeconds, skewIntervalSeconds, ImmutableSet.of(minContainer), true))
        faults.add(faultFactory.createClockSkewFault(maxSkewSeconds, skewIntervalSeconds, ImmutableSet.of(maxContainer), true))

        // For the remaining nodes, assign random skews within the bounds of the cluster skew
        val r = Random()
        containerList.forEach {
            // Identity comparison skips the two nodes already given the extreme skews.
            if (it !== minContainer && it !== maxContainer) {
                // Draws from [minSkewSeconds, minSkewSeconds + |clusterSkewSeconds| - 1]. For 5 or -5
                // that is -2..2, inside the extremes; a zero skew draws 0.
                val randomSkew = minSkewSeconds + r.nextInt(Math.max(1, Math.abs(clusterSkewSeconds)))
                faults.add(faultFactory.createClockSkewFault(randomSkew, skewIntervalSeconds, ImmutableSet.of(it), true))
            }
        }
        return faults
    }
}
