/*
 * Guice module that binds an assisted-inject factory for JcloudsComputeServiceProvider and
 * provides the jclouds modules for the SSHJ SSH client and SLF4J logging under a fixed name.
 */
package com.aerospike.cirya.infrastructure;

import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.strandls.alchemy.inject.AlchemyModule;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jclouds.logging.slf4j.config.SLF4JLoggingModule;
import org.jclouds.sshj.config.SshjSshClientModule;

@AlchemyModule(AlchemyModule.Environment.All)
public class InfrastructureComputeServiceModule extends AbstractModule {

  public static final String INFRASTRUCTURE_COMPUTESERVICE_MODULES = "InfrastructureComputeServiceModules";

  @Override
  protected void configure() {
    install(new FactoryModuleBuilder()
        .implement(JcloudsComputeServiceProvider.class, JcloudsComputeServiceProvider.class)
        .build(JcloudsComputeServiceProviderFactory.class));
  }

  /**
   * Because this is a singleton, the one list built here is shared by every consumer of the named
   * binding, and a change made to it by one consumer is seen by all.
   */
  @Provides
  @Singleton
  @Named(INFRASTRUCTURE_COMPUTESERVICE_MODULES)
  List<Module> getInfrastructureModules() {
    return Lists.newArrayList(new SshjSshClientModule(), new SLF4JLoggingModule());
  }
}
