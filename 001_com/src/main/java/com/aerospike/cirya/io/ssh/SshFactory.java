/*
 * Supplies SshClientPool with clients. create delegates to SshClientAdaptor, so it returns an
 * already connected client. validateObject rejects clients that have lost their connection, and
 * destroyObject disconnects before the base cleanup. Because the pool tests on borrow, a dropped
 * client is destroyed and replaced instead of being handed out.
 */
package com.aerospike.cirya.io.ssh;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.jclouds.ssh.SshClient;

@Singleton
class SshFactory
    extends BaseKeyedPooledObjectFactory<SshAccessor, SshClient> {

    private final SshClientAdaptor clientAdaptor;

    @Override
    public SshClient create(SshAccessor key) throws Exception {
        return clientAdaptor.apply(key);
    }

    @Override
    public PooledObject<SshClient> wrap(SshClient value) {
        return new DefaultPooledObject<>(value);
    }

    @Override
    public void destroyObject(SshAccessor key, PooledObject<SshClient> p)
            throws Exception {
        p.getObject().disconnect();
        super.destroyObject(key, p);
    }

    @Override
    public boolean validateObject(SshAccessor key,
            PooledObject<SshClient> p) {
        return p.getObject().isConnected() && super.validateObject(key, p);
    }

    @Inject
    public SshFactory(SshClientAdaptor clientAdaptor) {
        this.clientAdaptor = clientAdaptor;
    }
}
