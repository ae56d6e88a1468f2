/*
 * Keeps up to 100 SSH clients per node. Keys are set up so that any two NodeMetadata objects with
 * the same public addresses and login port share one sub-pool. Every borrow and return rewraps the
 * caller's node in NodeMetadataIdEqualsHashCode before it reaches the parent pool, so callers may
 * pass a fresh metadata instance each time.
 */
package com.aerospike.cirya.infrastructure.ssh;

import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.experimental.Delegate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
public class InfrastructureSshClientPool extends GenericKeyedObjectPool<NodeMetadata, SshClient> {
    @Inject
    public InfrastructureSshClientPool(NodeSshFactory factory) {
        super(factory, getPoolConfig());
    }

    private static GenericKeyedObjectPoolConfig getPoolConfig() {
        GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
        config.setMaxTotalPerKey(100);
        return config;
    }

    @Override
    public SshClient borrowObject(NodeMetadata key) throws Exception {
        return super.borrowObject(new NodeMetadataIdEqualsHashCode(key));
    }

    @Override
    public void returnObject(NodeMetadata key, SshClient obj) {
        // This must wrap the key the same way borrowObject does, or the parent pool would not find
        // the sub-pool the client was borrowed from.
        super.returnObject(new NodeMetadataIdEqualsHashCode(key), obj);
    }

    /**
     * A decorator giving equality and hash code based on public addresses and login port, for use as a pool key
     */
    private static class NodeMetadataIdEqualsHashCode implements NodeMetadata {
        @Delegate
        private final NodeMetadata delegate;

        public int hashCode() {
            // Sorting makes the hash independent of set iteration order, which matches equals
            // comparing address sets; for example, {b,a} and {a,b} with port 22 hash alike.
            return StringUtils.join(getPublicAddresses().stream().sorted().collect(Collectors.toList())).hashCode() + getLoginPort();
        }

        public boolean equals(Object o) {
            if (!(o instanceof NodeMetadata)) {
                return false;
            }
            NodeMetadata other = (NodeMetadata) o;

            return getPublicAddresses().equals(other.getPublicAddresses()) && getLoginPort() == other.getLoginPort();
        }

        public NodeMetadataIdEqualsHashCode(NodeMetadata delegate) {
            this.delegate = delegate;
        }
    }
}
