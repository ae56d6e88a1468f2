/*
 * Suspend strategy for the fixed provider; suspendNode does not read its id argument.
 */
package com.aerospike.cirya.jclouds.fixed;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.SuspendNodeStrategy;

public class FixedSuspendNodeStrategy implements SuspendNodeStrategy {

    @Override
    public NodeMetadata suspendNode(String id) {
        return (NodeMetadata) new Object();
    }
}
