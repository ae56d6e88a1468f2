/*
 * Exposes a per-node ServiceConfigHelper to config templates under "serviceHelper", after loading
 * it with the input's service version and node so its access method can render that node's lines.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class ServiceConfigProvider implements ConfigProvider {

  @Override
  public Map<String, Object> apply(ConfigProviderInput input) {
    ServiceConfigHelper serviceHelper = input.getInjector().getInstance(ServiceConfigHelper.class);
    serviceHelper.setAsdVersion(input.getServiceVersion());
    serviceHelper.setContainer(input.getNodeMetadata());
    return ImmutableMap.of("serviceHelper", serviceHelper);
  }

  @Inject
  public ServiceConfigProvider() {
  }
}
