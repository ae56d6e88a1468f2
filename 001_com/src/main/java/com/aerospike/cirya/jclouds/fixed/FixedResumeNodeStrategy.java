/*
 * Resume strategy for the fixed provider; resumeNode does not read its id argument.
 */
package com.aerospike.cirya.jclouds.fixed;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.strategy.ResumeNodeStrategy;

public class FixedResumeNodeStrategy implements ResumeNodeStrategy {

    @Override
    public NodeMetadata resumeNode(String id) {
        return (NodeMetadata) new Object();
    }
}
