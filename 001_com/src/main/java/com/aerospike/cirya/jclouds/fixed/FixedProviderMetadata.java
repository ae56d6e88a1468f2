/*
 * Registers the "fixed" provider with jclouds. It ties the provider id and name to
 * FixedApiMetadata and an empty set of default properties.
 */
package com.aerospike.cirya.jclouds.fixed;

import java.net.URI;
import java.util.Properties;

import org.jclouds.providers.ProviderMetadata;
import org.jclouds.providers.internal.BaseProviderMetadata;

/**
 * Implementation of {@link org.jclouds.providers.ProviderMetadata} for the fixed provider
 */
public class FixedProviderMetadata extends BaseProviderMetadata {

    /**
     * Instances are made only through this factory, because the Builder constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder toBuilder() {
        // Starts from a fresh default builder and then overwrites its fields with this instance's
        // values.
        return builder().fromProviderMetadata(this);
    }

    public FixedProviderMetadata() {
        // The no-arg constructor builds from the default builder, so it carries the id "fixed" and
        // the FixedApiMetadata set in the Builder constructor.
        super(builder());
    }

    public FixedProviderMetadata(Builder builder) {
        super(builder);
    }

    /**
     * A new, empty Properties object on every call, so each builder gets its own instance that it
     * may change.
     */
    public static Properties defaultProperties() {
        return new Properties();
    }

    public static final class Builder extends BaseProviderMetadata.Builder {

        private Builder() {
            // Sets every default field here, so build() works without further calls.
            id("fixed")
            .name("Fixed")
            .endpoint("http://192.168.5.105")
            .apiMetadata(new FixedApiMetadata())
            .homepage(URI.create("http://192.168.5.105"))
            .console(URI.create("http://192.168.5.105"))            
            .defaultProperties(FixedProviderMetadata.defaultProperties());
        }

        @Override
        public FixedProviderMetadata build() {
           return new FixedProviderMetadata(this);
        }

        @Override
        public Builder fromProviderMetadata(ProviderMetadata in) {
            // Re-declared to return this narrower Builder type, so chained calls keep the subclass
            // and its build() returns FixedProviderMetadata.
            super.fromProviderMetadata(in);
            return this;
        }
    }
}
