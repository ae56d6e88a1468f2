/*
 * Pool factory that tells the keyed pool how to create, wrap, validate and dispose of SSH clients,
 * with creation delegated to InfrastructureSshClientAdaptor.
 */
package com.aerospike.cirya.infrastructure.ssh;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
class NodeSshFactory extends BaseKeyedPooledObjectFactory<NodeMetadata, SshClient> {
    private final InfrastructureSshClientAdaptor clientAdaptor;

    public SshClient create(NodeMetadata key) throws Exception {
        return clientAdaptor.apply(key);
    }

    public PooledObject<SshClient> wrap(SshClient value) {
        return new DefaultPooledObject<>(value);
    }

    @Override
    public void destroyObject(NodeMetadata key, PooledObject<SshClient> p) throws Exception {
        // Disconnects before the base cleanup, so a client the pool destroys does not leave its
        // session open.
        p.getObject().disconnect();
        super.destroyObject(key, p);
    }

    public boolean validateObject(NodeMetadata key, PooledObject<SshClient> p) {
        // Rejects clients whose connection has dropped; the pool only consults this when one of
        // its test options is enabled.
        return p.getObject().isConnected() && super.validateObject(key , p);
    }

    @Inject
    public NodeSshFactory(InfrastructureSshClientAdaptor clientAdaptor) {
        this.clientAdaptor = clientAdaptor;
    }
}
