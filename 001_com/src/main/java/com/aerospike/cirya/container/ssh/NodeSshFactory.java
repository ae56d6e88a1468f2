/*
 * Pool factory that opens SSH clients through the adaptor with its retries and wraps each one in a
 * default pooled object. It disconnects clients when the pool destroys them and reports a client
 * valid only while it is still connected.
 */
package com.aerospike.cirya.container.ssh;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
public class NodeSshFactory extends BaseKeyedPooledObjectFactory<NodeMetadata, SshClient> {
	private final ContainerSshClientAdaptor clientAdaptor;

	@Override
	public SshClient create(NodeMetadata key) throws Exception {
		// The key here is the pool's wrapper, which forwards addresses, port and credentials to
		// the caller's node.
		return clientAdaptor.apply(key);
	}

	@Override
	public PooledObject<SshClient> wrap(SshClient value) {
		return new DefaultPooledObject<SshClient>(value);
	}

	@Override
	public void destroyObject(NodeMetadata key, PooledObject<SshClient> p) throws Exception {
		p.getObject().disconnect();
		// Disconnects before the base cleanup, so the SSH session is closed whenever the pool
		// evicts or discards a client.
		super.destroyObject(key, p);
	}

	@Override
	public boolean validateObject(NodeMetadata key, PooledObject<SshClient> p) {
		// Because the pool tests on borrow, a false result makes it destroy this client instead of
		// lending it.
		return p.getObject().isConnected() && super.validateObject(key, p);
	}

	@Inject
	public NodeSshFactory(ContainerSshClientAdaptor clientAdaptor) {
		this.clientAdaptor = clientAdaptor;
	}

}
