/*
 * Installs a Guice binding that generates the FaultFactory implementation, and marks the module
 * for every environment.
 */
package com.aerospike.cirya.fault;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.strandls.alchemy.inject.AlchemyModule;

@AlchemyModule(AlchemyModule.Environment.All)
public class FaultModule extends AbstractModule {

  @Override
  protected void configure() {
    install(new FactoryModuleBuilder().build(FaultFactory.class));
  }

}
