/*
 * Exposes the shared XdrConfigHelper to templates under "xdrHelper"; unlike the other providers it
 * sets nothing from the input, since seeds takes the cluster id as an argument.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

/**
 * Supplies function to generate aerospike.conf contents for "xdr" stanza.
 */
public class XdrConfigProvider implements ConfigProvider {

  @Override
  public Map<String, Object> apply(ConfigProviderInput input) {
    return ImmutableMap.of("xdrHelper", input.getInjector().getInstance(XdrConfigHelper.class));
  }

  @Inject
  public XdrConfigProvider() {
  }
}
