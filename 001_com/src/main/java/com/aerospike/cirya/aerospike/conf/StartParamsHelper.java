/*
 * Interprets loosely typed start parameters as booleans.
 */
package com.aerospike.cirya.aerospike.conf;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

/**
 * Helper methods for start parameters.
 */
public class StartParamsHelper {

  public static boolean getBoolValue(Object param) {
    if (param == null) {
      return false;
    }
    // Null gives false; otherwise the string form is matched, so "TRUE", "yes" and "on" give true,
    // while "1" gives false.
    return BooleanUtils.toBoolean(param.toString().toLowerCase());
  }

  @Inject
  public StartParamsHelper() {
  }
}
