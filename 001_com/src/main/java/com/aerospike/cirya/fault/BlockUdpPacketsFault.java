/*
 * A cluster fault that blocks UDP packets from one container to a port on another and later allows
 * them again. apply() and undo() share blockOrAllowUdpPackets, which logs the source, destination
 * and port. It then calls NetworkBreaker's blockUdpPackets or allowUdpPackets with those same
 * three values, so undo reverses apply for exactly that path.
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
public class BlockUdpPacketsFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(BlockUdpPacketsFault.class);
    private final NodeMetadata destContainer;
    private final int destPort;
    private final Provider<ExecutorService> executorServiceProvider;
    private final NetworkBreaker networkBreaker;
    private final NodeMetadata srcContainer;

    /**
     * Both containers are of type NodeMetadata, so the distinct assisted names src and dest are
     * what keep the factory from mixing them up.
     */
    @Inject
    public BlockUdpPacketsFault(NetworkBreaker networkBreaker,
                                Provider<ExecutorService> executorServiceProvider,
                                @Assisted("src") NodeMetadata srcContainer,
                                @Assisted("dest") NodeMetadata destContainer,
                                @Assisted("destPort") int destPort) {
        this.networkBreaker = networkBreaker;
        this.destContainer = destContainer;
        this.destPort = destPort;
        this.executorServiceProvider = executorServiceProvider;
        this.srcContainer = srcContainer;
    }

    @Override
    public void apply() throws Exception {
        blockOrAllowUdpPackets(true);
    }

    private void blockOrAllowUdpPackets(boolean blockConnection) throws Exception {
        if (blockConnection) {
            log.info("Blocking tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(), destPort);
            networkBreaker.blockUdpPackets(srcContainer, destContainer, destPort);
        } else {
            log.info("Healing tcp connections from {} to {}:{}", srcContainer.getName(), destContainer.getName(), destPort);
            networkBreaker.allowUdpPackets(srcContainer, destContainer, destPort);
        }
    }

    @Override
    public void undo() throws Exception {
        blockOrAllowUdpPackets(false);
    }

    @Override
    public String toString() {
        // For example, source a, destination b and port 3002 give BlockUdpPackets(a -> b:3002).
        return String.format("BlockUdpPackets(%s -> %s:%d)", srcContainer.getName(), destContainer.getName(), destPort);
    }
}
