package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Supplies function to generate aerospike.conf contents for "mesh" stanza.
 */
public class HbConfigProvider implements ConfigProvider {

  @Override
  public Map<String, Object> apply(ConfigProviderInput input) {
    // The helper holds state, so it gets this input's containers before being exposed to templates
    // as hbHelper.
    HbConfigHelper hbHelper = input.getInjector().getInstance(HbConfigHelper.class);
    hbHelper.setContainersInCluster(input.getContainersInCluster());
    return ImmutableMap.of("hbHelper", hbHelper);
  }
}
