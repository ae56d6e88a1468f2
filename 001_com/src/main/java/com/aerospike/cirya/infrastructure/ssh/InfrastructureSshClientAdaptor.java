/*
 * Turns a node into a new SSH client aimed at the node's first public address and login port,
 * using its stored credentials; NodeSshFactory calls this to fill the pool.
 */
package com.aerospike.cirya.infrastructure.ssh;

import com.google.common.net.HostAndPort;

import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
public class InfrastructureSshClientAdaptor implements Function<NodeMetadata, SshClient> {
    private final SshClient.Factory sshFactory;

    @Override
    public SshClient apply(NodeMetadata node) {
        // The loop returns on its first pass and only falls through to the exception when the node
        // has no public addresses.
        for (String address : node.getPublicAddresses()) {
            return sshFactory.create(HostAndPort.fromParts(address, node.getLoginPort()), node.getCredentials());
        }
        throw new RuntimeException("Error connecting to node " + node);
    }

    @Inject
    public InfrastructureSshClientAdaptor(SshClient.Factory sshFactory) {
        this.sshFactory = sshFactory;
    }
}
