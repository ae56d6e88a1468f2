/*
 * Represents a network partition as one composed fault. apply asks the fault API to split the
 * cluster into the given components by node id, and undo asks it to heal the same grouping. Its
 * equivalent form is a set of single-link break faults, one per ordered pair of nodes in different
 * components. These are built once from NetworkPartitioner.linksToBreak through FaultFactory.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted

import javax.inject.Inject

class PartitionClusterFault @Inject constructor(
    private val ciryaFaultApi: FaultApi,
    private val networkPartitioner: NetworkPartitioner,
    private val faultFactory: FaultFactory,
    @param:Assisted val partition: Set<Set<Node>>
) : ComposedFault {
    
    /**
     * Built eagerly at construction. Partition {{A,B},{C}} yields four createBreakLinkFault calls:
     * A to C, B to C, C to A and C to B.
     */
    override val equivalentFaults: Set<ClusterFault> = createFaults()
    
    private val partitionWithIds: Set<Set<String>> = partition.map { component ->
        component.map { it.id }.toSet()
    }.toSet()

    private val partitionWithNames: Set<Set<String>> = partition.map { component ->
        component.map { it.name }.toSet()
    }.toSet()

    override fun apply() {
        ciryaFaultApi.networkPartitionByComponents(partitionWithIds.map { it.toList() })
    }

    override fun undo() {
        ciryaFaultApi.networkPartitionHeal(partition.map { component -> component.map { it.id } }.toList())
    }

    private fun createFaults(): Set<ClusterFault> {
        val faults = HashSet<ClusterFault>()
        
        val linksToBreak = networkPartitioner.linksToBreak(partition)
        for ((src, value) in linksToBreak) {
            for (dest in value) {
                faults.add(faultFactory.createBreakLinkFault(setOf(src), setOf(dest)))
            }
        }
        
        return faults
    }

    /**
     * Identity rests on the partition alone; the injected services play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartitionClusterFault) return false
        if (partition != other.partition) return false
        return true
    }

    override fun hashCode(): Int {
        return partition.hashCode()
    }

    override fun toString(): String {
        return "PartitionClusterFault(partition=$partitionWithNames)"
    }

}
