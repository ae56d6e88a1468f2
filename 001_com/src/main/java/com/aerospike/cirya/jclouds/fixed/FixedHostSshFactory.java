/*
 * Pool object factory keyed by fixed-host configuration. It creates clients through the adaptor,
 * wraps them for commons-pool, disconnects them on destruction and rejects disconnected ones
 * during validation.
 */
package com.aerospike.cirya.jclouds.fixed;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.jclouds.ssh.SshClient;

@Singleton
class FixedHostSshFactory extends BaseKeyedPooledObjectFactory<FixedHostConfig, SshClient> {
    private final FixedHostSshClientAdaptor clientAdaptor;

    @Override
    public SshClient create(FixedHostConfig key) throws Exception {
        return clientAdaptor.apply(key);
    }

    @Override
    public PooledObject<SshClient> wrap(SshClient value) {
        return new DefaultPooledObject<>(value);
    }

    @Override
    public void destroyObject(FixedHostConfig key, PooledObject<SshClient> pooledObject) throws Exception {
        // The session is closed before the base class's destroy runs, so an evicted client leaves
        // no open connection.
        pooledObject.getObject().disconnect();
        super.destroyObject(key, pooledObject);
    }

    @Override
    public boolean validateObject(FixedHostConfig key, PooledObject<SshClient> pooledObject) {
        // Because the pool tests on borrow, a client whose session dropped fails here and is
        // destroyed instead of being handed out.
        return pooledObject.getObject().isConnected() && super.validateObject(key, pooledObject);
    }

    @Inject
    public FixedHostSshFactory(FixedHostSshClientAdaptor clientAdaptor) {
        this.clientAdaptor = clientAdaptor;
    }
}
