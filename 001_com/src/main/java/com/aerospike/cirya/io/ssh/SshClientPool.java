package com.aerospike.cirya.io.ssh;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.jclouds.ssh.SshClient;

/**
 * Pools connected SSH clients per SshAccessor key, allowing up to 100 clients per key, tested when
 * borrowed. Other limits are the pool defaults.
 */
@Singleton
public class SshClientPool extends GenericKeyedObjectPool<SshAccessor, SshClient> {

    @Inject
    public SshClientPool(SshFactory factory) {
        super(factory, getPoolconfig());
    }

    private static GenericKeyedObjectPoolConfig getPoolconfig() {
        GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
        config.setMaxTotalPerKey(100);
        config.setTestOnBorrow(true);
        return config;
    }
}
