/*
 * Combines several ConfigProviders into one by applying each to the same input in the given order
 * and merging their maps. A key produced by a later provider overwrites the same key from an
 * earlier one.
 */
package com.aerospike.cirya.aerospike;

import com.aerospike.cirya.aerospike.conf.ConfigProvider;
import com.aerospike.cirya.generic.conf.ConfigProviderInput;

import java.util.HashMap;
import java.util.Map;

public class ChainedConfigProvider implements ConfigProvider {

    private final ConfigProvider[] configProviders;

    @SafeVarargs
    public ChainedConfigProvider(ConfigProvider ... configProviders) {
        // The varargs array is kept by reference, so later writes to that array change which
        // providers run.
        this.configProviders = configProviders;
    }

    @Override
    public Map<String, Object> apply(ConfigProviderInput input) {
        Map<String, Object> config = new HashMap<>();
        // With no providers the result is an empty map, and a provider that returns null makes
        // putAll throw NullPointerException.
        for(ConfigProvider configProvider : configProviders) {
            config.putAll(configProvider.apply(input));
        }

        return config;
    }
}
