/*
 * Prepares a TlsConfigHelper bound to the input's cluster and exposes it to templates under
 * "tlsHelper".
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.config.ClustersConfig;
import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

/**
 * Give function generate aerospike.conf contents for "network:tls" stanza.
 */
public class TlsConfigProvider implements ConfigProvider {

  @Override
  public Map<String, Object> apply(ConfigProviderInput input) {
    TlsConfigHelper tlsHelper = input.getInjector().getInstance(TlsConfigHelper.class);
    ClustersConfig config = input.getInjector().getInstance(ClustersConfig.class);
    String clusterId = input.getClusterId();
    // Fails fast when the cluster id is absent or names a non-Aerospike cluster, so the cast below
    // cannot fail; the message embeds the current thread's stack trace as text.
    if (config.getClusters().get(clusterId) == null 
    ||!(config.getClusters().get(clusterId) instanceof AerospikeClusterConfig)) {
          throw new RuntimeException("Aerospike cluster not found: " + clusterId + " \n stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace())); 
      }
      AerospikeClusterConfig clusterConfig = (AerospikeClusterConfig) config.getClusters().get(input.getClusterId());
    // The helper's methods read this config later, when the template calls them.
    tlsHelper.setClusterConfig(clusterConfig);
    return ImmutableMap.of("tlsHelper", tlsHelper);
  }
}
