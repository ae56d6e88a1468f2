/*
 * Keyed pool of connected SSH clients, holding up to 100 per node, filled by the factory that
 * opens connections with retries. Borrow and return both rewrap the caller's node in a key whose
 * identity is its public addresses and login port, so separate NodeMetadata objects for the same
 * endpoint share one bucket of clients. Each borrow validates the client first, and an invalid one
 * is destroyed rather than handed out.
 */
package com.aerospike.cirya.container.ssh;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.jclouds.compute.domain.ComputeType;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.domain.Location;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.domain.ResourceMetadata;
import org.jclouds.ssh.SshClient;

@Singleton
public class ContainerSshClientPool extends GenericKeyedObjectPool<NodeMetadata, SshClient> {

	
	@Inject
	public ContainerSshClientPool(NodeSshFactory factory) {
		super(factory, getPoolConfig());
	}
	
	private static GenericKeyedObjectPoolConfig getPoolConfig() {
		GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
		// Caps live clients per key only; all other limits keep the GenericKeyedObjectPoolConfig
		// defaults.
		config.setMaxTotalPerKey(100);
		// Makes the pool call NodeSshFactory.validateObject before lending a client, so a session
		// that dropped while idle is not given to callers.
		config.setTestOnBorrow(true);
		return config;
	}

	@Override
	public SshClient borrowObject(NodeMetadata key) throws Exception {
		// Return must wrap the node the same way, since the pool matches a returned object to the
		// key it was borrowed under.
		return super.borrowObject(new NodeMetadataIdEqualsHashCode(key));
	}
	
	@Override
	public void returnObject(NodeMetadata key, SshClient obj) {
		super.returnObject(new NodeMetadataIdEqualsHashCode(key), obj);
	}

	// Pool key that identifies a node by its public addresses and login port only
	private static class NodeMetadataIdEqualsHashCode implements NodeMetadata {
		
		private final NodeMetadata delegate;

		@Override
		public int hashCode() {
			// Sorts the addresses first so the hash does not depend on set iteration order; the
			// port is added so the same host at ports 22 and 2222 gives two different keys.
			return StringUtils.join(getPublicAddresses().stream().sorted().collect(Collectors.toList())).hashCode() + getLoginPort();
		}
		
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof NodeMetadata)) {
				return false;
			}
			NodeMetadata other = (NodeMetadata) o;
			// Set equality ignores order, which matches the sorted hash; every other node field,
			// such as id, name or credentials, plays no part in equality.
			return getPublicAddresses().equals(other.getPublicAddresses()) && 
					getLoginPort() == other.getLoginPort();
		}

		/**
		 * The methods from here on forward to the wrapped node, so the key still works as a full
		 * NodeMetadata when the factory creates a client from it.
		 */
		@Override
		public String getHostname() {
			return delegate.getHostname();
		}

		
		public String getDomainName() {
			return delegate.getHostname();
		}

		@Override
		public String getGroup() {
			return delegate.getGroup();
		}

		@Override
		public Hardware getHardware() {
			return delegate.getHardware();
		}

		@Override
		public String getImageId() {
			return delegate.getImageId();
		}

		@Override
		public OperatingSystem getOperatingSystem() {
			return delegate.getOperatingSystem();
		}

		@Override
		public int getLoginPort() {
			return delegate.getLoginPort();
		}

		@Override
		public LoginCredentials getCredentials() {
			return delegate.getCredentials();
		}

		@Override
		public Set<String> getPublicAddresses() {
			return delegate.getPublicAddresses();
		}

		@Override
		public Set<String> getPrivateAddresses() {
			return delegate.getPrivateAddresses();
		}

		@Override
		public Status getStatus() {
			return delegate.getStatus();
		}

		@Override
		public String getBackendStatus() {
			return delegate.getBackendStatus();
		}

		@Override
		public ComputeType getType() {
			return delegate.getType();
		}

		@Override
		public String getProviderId() {
			return delegate.getProviderId();
		}

		@Override
		public String getName() {
			return delegate.getName();
		}

		@Override
		public String getId() {
			return delegate.getId();
		}

		@Override
		public Set<String> getTags() {
			return delegate.getTags();
		}

		@Override
		public Location getLocation() {
			return delegate.getLocation();
		}

		@Override
		public URI getUri() {
			return delegate.getUri();
		}

		@Override
		public Map<String, String> getUserMetadata() {
			return delegate.getUserMetadata();
		}

		@Override
		public int compareTo(ResourceMetadata<ComputeType> o) {
			return delegate.compareTo(o);
		}
		
		public NodeMetadataIdEqualsHashCode(NodeMetadata delegate) {
			this.delegate = delegate;
		}

	}
}
