/*
 * Guice module that exposes one prebuilt InfrastructureService instance, so every injector built
 * with it hands out that same object.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

public class InfrastructureServiceInstanceModule extends AbstractModule {
    private final InfrastructureService infrastructureService;

    @Override
    protected void configure() {}

    @Provides
    public InfrastructureService getInfrastructureService() { return infrastructureService; }

    public InfrastructureServiceInstanceModule(InfrastructureService infrastructureService) {
        this.infrastructureService = infrastructureService;
    }
}
