package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.generic.conf.ConfigProviderInput;

import java.util.Map;
import java.util.function.Function;

/**
 * Supplies data for configuration templates.
 */
public interface ConfigProvider extends Function<ConfigProviderInput, Map<String, Object>> {

}
