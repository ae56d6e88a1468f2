/*
 * Reboot strategy for the fixed provider; rebootNode does not read its id argument.
 */
package com.aerospike.cirya.jclouds.fixed;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.RebootNodeStrategy;

public class FixedRebootNodeStrategy implements RebootNodeStrategy {

    @Override
    public NodeMetadata rebootNode(String id) {
        return (NodeMetadata) new Object();
    }
}
