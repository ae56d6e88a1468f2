package com.aerospike.cirya.fault;

/**
 * An interface to encapsulate a fault which may be applied to a cluster and undone.
 */
public interface ClusterFault {
	
	/**
	 * Attempt to directly apply
	 */
	void apply() throws Exception; 
	
	/**
	 * Attempt to undo.
	 */
	void undo() throws Exception;
}
