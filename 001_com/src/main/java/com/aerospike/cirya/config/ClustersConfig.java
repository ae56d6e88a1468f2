/*
 * Holds the named cluster configs from the clusters section, with a Lombok builder whose toBuilder
 * lets callers swap in a corrected map. The getter returns an empty map when the field is null and
 * otherwise an ImmutableMap copy. Callers therefore cannot change the stored map through it, and
 * copyOf rejects null keys or values.
 */
package com.aerospike.cirya.config;

import com.aerospike.cirya.generic.GenericClusterConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Builder(toBuilder = true, builderClassName = "ClustersConfigBuilder")
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@Setter(AccessLevel.PRIVATE)
public class ClustersConfig {
    @Builder.Default
    private Map<String, ? extends GenericClusterConfig> clusters = new HashMap<>();

    /**
     * Starts with an empty HashMap of clusters.
     */
    private ClustersConfig() {
        this(new HashMap<>());
    }

    public Map<String, ? extends GenericClusterConfig> getClusters() {
        if (clusters == null) {
            return Collections.emptyMap();
        }
        return ImmutableMap.copyOf(clusters);
    }
}
