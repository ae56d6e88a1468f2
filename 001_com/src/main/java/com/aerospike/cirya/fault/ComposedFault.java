package com.aerospike.cirya.fault;

import java.util.Set;

/**
 * A fault which can be decomposed into a list of equivalent faults.
 */
public interface ComposedFault extends ClusterFault { 	
	
	/**
	 * @return a set of equivalent faults
	 */
	public Set<ClusterFault> getEquivalentFaults(); 
	
}
