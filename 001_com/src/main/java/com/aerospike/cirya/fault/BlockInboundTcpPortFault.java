/*
 * A cluster fault that blocks inbound TCP traffic to one port on a set of containers and later
 * restores it. apply() and undo() both go through blockOrHealPort, which logs the container names
 * and calls NetworkBreaker's blockInboundTcpPort or healInboundTcpPort. Both calls use the same
 * containers and port, so undo reverses exactly what apply set up.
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
public class BlockInboundTcpPortFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(BlockInboundTcpPortFault.class);

    private final Set<? extends NodeMetadata> containers;
    private final int port;
    private final Provider<ExecutorService> executorServiceProvider;
    private final NetworkBreaker networkBreaker;

    /**
     * The assisted names must match those used by the factory that creates this fault, since Guice
     * binds assisted arguments by type and name.
     */
    @Inject
    public BlockInboundTcpPortFault(NetworkBreaker networkBreaker,
                                    Provider<ExecutorService> executorServiceProvider,
                                    @Assisted("containers") Set<? extends NodeMetadata> containers,
                                    @Assisted("port") int port) {
        this.networkBreaker = networkBreaker;
        this.containers = containers;
        this.port = port;
        this.executorServiceProvider = executorServiceProvider;
    }

    @Override
    public void apply() throws Exception {
        blockOrHealPort(true);
    }

    private void blockOrHealPort(boolean blockConnection) throws Exception {
        if (blockConnection) {
            log.info("Blocking tcp port {} on {}", port, containersToNames());
            networkBreaker.blockInboundTcpPort(containers, port);
        } else {
            log.info("Healing tcp port {}:{}", containersToNames(), port);
            networkBreaker.healInboundTcpPort(containers, port);
        }
    }

    private List<String> containersToNames() {
        return containers.stream().map(c -> c.getName()).collect(Collectors.toList());
    }

    @Override
    public void undo() throws Exception {
        blockOrHealPort(false);
    }

    @Override
    public String toString() {
        // For example, containers a and b on port 3000 give BlockTcpPort([a, b]:3000).
        return String.format("BlockTcpPort(%s:%d)", containersToNames(), port);
    }
}
