/*
 * Exposes the injector's GenericHelper under the key "genericHelper" as the only entry of an
 * immutable config map.
 */
package com.aerospike.cirya.generic.conf;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class GenericHelperProvider implements ConfigProvider {

  @Override
  public Map<String, Object> apply(ConfigProviderInput input) {
    GenericHelper helper = input.getInjector().getInstance(GenericHelper.class);
    return ImmutableMap.of("genericHelper", helper);
  }
}
