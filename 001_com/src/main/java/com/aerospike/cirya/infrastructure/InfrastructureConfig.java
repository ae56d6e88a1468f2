/*
 * Holds infrastructure pools by name, and the first pool in the map's iteration order is the
 * default.
 */
package com.aerospike.cirya.infrastructure;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class InfrastructureConfig {
  private final Map<String, InfrastructurePool> pools;

  /**
   * Uses a LinkedHashMap, whose insertion order decides getDefaultPool: pools east then west make
   * east the default.
   */
  private InfrastructureConfig() {
    this(new LinkedHashMap<String, InfrastructurePool>());
  }

  public String getDefaultPool() {
    if (pools == null || pools.isEmpty()) {
      return null;
    }
    return pools.entrySet().iterator().next().getKey();
  }

  public Set<String> getPoolNames() {
    // Returns the map's own key set, while getPools returns an immutable copy or an empty map.
    return pools.keySet();
  }

  public Map<String, InfrastructurePool> getPools() {
    if (pools == null) {
      return Collections.emptyMap();
    }
    return ImmutableMap.copyOf(pools);
  }

}
