/*
 * Looks up a value in nested string-keyed maps by a dotted path such as "a.b.c", walking down one
 * map level per segment.
 */
package com.aerospike.cirya.aerospike.conf;

import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class DottedNotationResolver {

  @SuppressWarnings("unchecked")
  public Object resolve(Map<String, Object> map, String key) {
    Map<String, Object> subMap = map;
    String[] subKeys = key.split("\\.");
    Object value = null;
    for (int i = 0; i < subKeys.length; ++i) {
      String subKey = subKeys[i];
      value = subMap.get(subKey);
      if (value == null) {
        break;
      }
      // Every segment but the last must lead to a map: with {a={b=1}}, "a.b" gives 1, while
      // "a.b.c" and "a.x" both give null.
      if (i != subKeys.length - 1) {
        if (value instanceof Map) {
          subMap = (Map<String, Object>) value;
          value = null;
        } else {
          value = null;
          break;
        }
      }
    }
    return value;
  }
}
