/*
 * Singleton compute-service context that hands the backend context, its type token, the compute
 * service and utils to the jclouds base implementation, and keeps the injected SSH client pool
 * alongside them.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.ssh.SshClientPool;
import com.google.common.reflect.TypeToken;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.Context;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.Utils;
import org.jclouds.compute.internal.ComputeServiceContextImpl;
import org.jclouds.location.Provider;

@Singleton
public class FixedComputeServiceContext extends ComputeServiceContextImpl {
	private final SshClientPool sshClientPool;
	
	@Inject
	public FixedComputeServiceContext(@Provider Context backend, 
			@Provider TypeToken<? extends Context> backendType,
			ComputeService computeService,
			SshClientPool sshClientPool,
			Utils utils) {
		// The pool is the only argument the base class does not receive.
		super(backend, backendType, computeService, utils);
		this.sshClientPool = sshClientPool;
	}
}
