/*
 * Mutable holder pairing a node with a host-and-port address; both fields stay null until set.
 */
package com.aerospike.cirya.fault;

import com.google.common.net.HostAndPort;

import org.jclouds.compute.domain.NodeMetadata;

public class NodeEndpoint {
    private NodeMetadata node;
    private HostAndPort hp;

    public NodeMetadata getNode() {
        return node;
    }

    public HostAndPort getHp() {
        return hp;
    }

    public void setNode(NodeMetadata node) {
        this.node = node;
    }

    public void setHp(HostAndPort hp) {
        this.hp = hp;
    }
}
