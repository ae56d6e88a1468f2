/*
 * Opens a connected SSH client to a node and is used by the pool factory to create clients. It
 * tries every public address at the node's login port, for up to five rounds with a half-second
 * pause after each round, and throws with the last connection error if no attempt succeeds.
 */
package com.aerospike.cirya.container.ssh;

import com.google.common.net.HostAndPort;

import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
public class ContainerSshClientAdaptor implements Function<NodeMetadata, SshClient> {

	private final SshClient.Factory sshFactory;
	
	@Override
	public SshClient apply(NodeMetadata node) {
		Exception lastError = null;
		for(int i = 0; i < 5; i++) { 
			// Example: two public addresses give up to ten connect attempts and five 500 ms pauses
			// (2.5 s) before the final failure; with no public addresses it just sleeps five times
			// and throws with a null cause.
			for(String publicAddress : node.getPublicAddresses()) {
				HostAndPort hostAndPort = HostAndPort.fromParts(publicAddress, node.getLoginPort());
				SshClient client = sshFactory.create(hostAndPort, node.getCredentials());
				try {
					client.connect();
					return client;
				}catch(Exception e) {
					lastError = e;
					// Closes the failed client before the next address is tried, so no half-open
					// session is left behind.
					client.disconnect();
				}
			}
			try {
				Thread.sleep(500);
			}catch(InterruptedException e) {
				// Restores the interrupt flag so callers can still see it after the wrapped
				// exception.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted connecting to node " + node.getName(), e);
			}
		}
		throw new RuntimeException("Could not connect to node " + node.getName(), lastError);
	}
	
	@Inject
	public ContainerSshClientAdaptor(SshClient.Factory sshFactory) {
		this.sshFactory = sshFactory;
	}

}
