/*
 * Blocks TCP traffic from a source node to one port on a destination node and lifts the block on
 * undo. Each direction of the helper makes two NetworkBreaker calls with the same source,
 * destination and port: one on the TCP connection and one on the destination's public port, passed
 * as a one-element set.
 */
package com.aerospike.cirya.fault;

import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.Data;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok equals and hashCode cover every field, destPort included, so faults on different ports of
 * the same node pair differ.
 */
@Data
public class BreakTcpLinkFault implements ClusterFault {
    private final static Logger log = LoggerFactory.getLogger(BreakTcpLinkFault.class);

    private final NodeMetadata destContainer;
    private final int destPort;
    private final Provider<ExecutorService> executorServiceProvider;
    private final NetworkBreaker networkBreaker;
    private final NodeMetadata srcContainer;

    @Inject
    public BreakTcpLinkFault(NetworkBreaker networkBreaker, Provider<ExecutorService> executorServiceProvider,
                             @Assisted("src") NodeMetadata srcContainer, @Assisted("dest") NodeMetadata destContainer,
                             @Assisted int destPort) {
        this.networkBreaker = networkBreaker;
        this.destContainer = destContainer;
        this.destPort = destPort;
        this.executorServiceProvider = executorServiceProvider;
        this.srcContainer = srcContainer;
    }

    @Override
    public void apply() throws Exception {
        blockOrHealConnection(true);
    }

    /**
     * The connection call runs before the public-port call in both directions; if the first
     * throws, the second is not attempted.
     */
    private void blockOrHealConnection(boolean blockConnection) throws Exception {
        if (blockConnection) {
            log.info("Blocking tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(), destPort);
            networkBreaker.blockTcpConnection(srcContainer, destContainer, destPort);
            networkBreaker.blockPublicTcpPort(srcContainer, ImmutableSet.of(destContainer), destPort);
        } else {
            log.info("Healing tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(), destPort);
            networkBreaker.healTcpConnection(srcContainer, destContainer, destPort);
            networkBreaker.healPublicTcpPort(srcContainer, ImmutableSet.of(destContainer), destPort);
        }
    }

    @Override
    public void undo() throws Exception {
        blockOrHealConnection(false);
    }

    @Override
    public String toString() {
        // Example: source a, destination b and port 3000 give "BlockTcpConnection(a -> b:3000)".
        return String.format("BlockTcpConnection(%s -> %s:%d)", srcContainer.getName(), destContainer.getName(),
                destPort);
    }
}
