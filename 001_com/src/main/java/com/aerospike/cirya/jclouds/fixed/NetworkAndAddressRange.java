/*
 * Immutable value type generated by AutoValue that holds a network name, an IPv4 range and an
 * optional gateway. The @SerializedNames annotation maps the JSON fields "name", "ipV4Range" and
 * "gateway", in that order, onto create's parameters.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.auto.value.AutoValue;

import org.jclouds.javax.annotation.Nullable;
import org.jclouds.json.SerializedNames;

@AutoValue
public abstract class NetworkAndAddressRange {
   public abstract String name();

   public abstract String rangeIPv4();

   public @Nullable abstract String gateway();

   @SerializedNames({"name", "ipV4Range", "gateway"})
   public static NetworkAndAddressRange create(String name, String rangeIPv4, @Nullable String gateWay) {
      return new AutoValue_NetworkAndAddressRange(name, rangeIPv4, gateWay);
   }

   /**
    * Package-private, so only the generated AutoValue_NetworkAndAddressRange in this package can
    * subclass it.
    */
   NetworkAndAddressRange() {
   }
}
