package com.aerospike.cirya.jclouds.fixed;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.jclouds.ssh.SshClient;

@Singleton
public class FixedHostSshClientPool extends GenericKeyedObjectPool<FixedHostConfig, SshClient> {

    @Inject
    public FixedHostSshClientPool(FixedHostSshFactory factory) {
        super(factory, getPoolconfig());
    }

    private static GenericKeyedObjectPoolConfig getPoolconfig() {
        GenericKeyedObjectPoolConfig poolConfig = new GenericKeyedObjectPoolConfig();
        // Each distinct FixedHostConfig key gets its own sub-pool of at most 100 clients. Other
        // limits keep the pool defaults; a client is tested when borrowed.
        poolConfig.setMaxTotalPerKey(100);
        poolConfig.setTestOnBorrow(true);

        return poolConfig;
    }
}
