/*
 * A fault that also exposes the set of simpler faults it is made of.
 */
package com.aerospike.cirya.faut

interface ComposedFault : ClusterFault {
    val equivalentFaults: Set<ClusterFault>
}
