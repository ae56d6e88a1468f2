/*
 * Function type mapping a ConfigProviderInput to a map of named configuration values.
 */
package com.aerospike.cirya.generic.conf;

import java.util.Map;
import java.util.function.Function;

public interface ConfigProvider extends Function<ConfigProviderInput, Map<String, Object>> {

}
