/*
 * Registers, for every environment, a Guice binding of the Integer named
 * jclouds.connection-timeout to 5000, so anything injecting that named value receives it.
 */
package com.aerospike.cirya.io.inject;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.strandls.alchemy.inject.AlchemyModule;



@AlchemyModule(AlchemyModule.Environment.All)
public class IOModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Integer.class).annotatedWith(Names.named("jclouds.connection-timeout")).toInstance(5000);
    }
}
