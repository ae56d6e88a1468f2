package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.HardwareBuilder;

/**
 * A fixed host comes as it is: one hardware profile, "fixed", stands for every host.
 */
public class FixedHardwareSupplier implements Supplier<Set<? extends Hardware>> {

    @Override
    public Set<? extends Hardware> get() {
        return ImmutableSet.of(new HardwareBuilder().ids("fixed").name("fixed").build());
    }
}
