/*
 * Models a reversible network fault that cuts TCP traffic from one node to a given port on another
 * node. Both apply and undo go through blockOrHealConnection, which logs the action and hands the
 * source node, destination node and port to the injected NetworkBreaker, where the real rule
 * change happens. Guice assisted injection supplies the breaker and the executor provider. The
 * caller supplies the two nodes and the port, and the "src" and "dest" names keep the two
 * NodeMetadata arguments apart.
 */
package com.aerospike.cirya.fault;

import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.Data;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class BlockTcpConnectionFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(BlockTcpConnectionFault.class);
    private final NodeMetadata destContainer;
    private final int destPort;
    private final Provider<ExecutorService> executorServiceProvider;
    private final NetworkBreaker networkBreaker;
    private final NodeMetadata srcContainer;

    @Override
    public void apply() throws Exception {
        blockOrHealConnection(true);
    }

    /**
     * True blocks and false heals, and both branches pass the same three fields, so undo reverses
     * exactly the connection that apply cut.
     */
    private void blockOrHealConnection(boolean blockConnection) throws Exception {
        if (blockConnection) {
            log.info("Blocking tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(),
                    destPort);
            networkBreaker.blockTcpConnection(this.srcContainer, this.destContainer,this.destPort);
        } else {
            log.info("Healing tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(),
                    destPort);
            networkBreaker.healTcpConnection(this.srcContainer, this.destContainer,this.destPort);
        }
    }

    @Inject
    public BlockTcpConnectionFault(NetworkBreaker networkBreaker,
                                   Provider<ExecutorService> executorServiceProvider,
                                   @Assisted("src") NodeMetadata srcContainer,
                                   @Assisted("dest") NodeMetadata destContainer,
                                   @Assisted int destPort) {
        this.networkBreaker = networkBreaker;
        this.destContainer = destContainer;
        this.destPort = destPort;
        this.executorServiceProvider = executorServiceProvider;
        this.srcContainer = srcContainer;
    }

    @Override
    public void undo() throws Exception {
        blockOrHealConnection(false);
    }

    @Override
    public String toString() {
        // Gives a string such as "BlockTcpConnection(a -> b:3000)", built from the node names
        // rather than the full node metadata.
        return String.format("BlockTcpConnection(%s -> %s:%d)", srcContainer.getName(), destContainer.getName(),
                destPort);
    }
}
