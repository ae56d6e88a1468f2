/*
 * Models a reversible fault that blocks inbound TCP traffic to one port on a whole set of nodes at
 * once. Both apply and undo route through blockOrHealPort, which logs the node names and calls the
 * NetworkBreaker's inbound-port block or heal method with the same set and port. The set and the
 * port come from the assisted factory call, and injection supplies the breaker and the executor
 * provider.
 */
package com.aerospike.cirya.fault;

import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.Data;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class BlockTcpPortFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(BlockTcpPortFault.class);
    private final Set<? extends NodeMetadata> containers;
    private final int port;
    private final Provider<ExecutorService> executorServiceProvider;
    private final NetworkBreaker networkBreaker;

    @Override
    public void apply() throws Exception {
        blockOrHealPort(true);
    }

    /**
     * The flag picks the direction, and both calls use the same fields, so undo lifts exactly the
     * rule that apply added.
     */
    private void blockOrHealPort(boolean blockConnection) throws Exception {
        if (blockConnection) {
            log.info("Blocking tcp port {} on {}", port, containersToNames());
            networkBreaker.blockInboundTcpPort(this.containers,this.port);
        } else {
            log.info("Healing tcp port {}:{}", containersToNames(), port);
            networkBreaker.healInboundTcpPort(this.containers,this.port);
        }
    }

    /**
     * Only the node names are collected, for the log lines and toString; an empty set gives "[]".
     */
    private List<String> containersToNames() {
        return containers.stream().map(c->c.getName()).collect(Collectors.toList());
    }


    @Inject
    public BlockTcpPortFault(NetworkBreaker networkBreaker,
                             Provider<ExecutorService> executorServiceProvider,
                             @Assisted("containers") Set<? extends NodeMetadata> containers,
                             @Assisted("port") int port) {
        this.networkBreaker = networkBreaker;
        this.containers = containers;
        this.port = port;
        this.executorServiceProvider = executorServiceProvider;
    }

    @Override
    public void undo() throws Exception {
        blockOrHealPort(false);
    }

    @Override
    public String toString() {
        return String.format("BlockTcpPort(%s:%d)", containersToNames(), port);
    }
}
