/*
 * Supplies the fixed provider's locations as a one-element immutable set, building a new
 * FixedLocation on each call.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jclouds.domain.Location;

public class FixedLocationSupplier implements Supplier<Set<? extends Location>> {

    @Override
    public Set<? extends Location> get() {
        return ImmutableSet.of(new FixedLocation());
    }
}
