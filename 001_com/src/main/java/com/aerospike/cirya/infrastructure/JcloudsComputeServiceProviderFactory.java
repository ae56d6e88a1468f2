/*
 * Assisted-inject factory: creates a provider for one named pool, with Guice supplying the other
 * dependencies.
 */
package com.aerospike.cirya.infrastructure;

public interface JcloudsComputeServiceProviderFactory {
    JcloudsComputeServiceProvider create(String poolName, InfrastructurePool pool);
}
