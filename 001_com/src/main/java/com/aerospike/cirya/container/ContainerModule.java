/*
 * Installs the jclouds SSHJ client module so that SSH support is bound through Guice in every
 * Alchemy environment.
 */
package com.aerospike.cirya.container;

import com.google.inject.AbstractModule;
import com.strandls.alchemy.inject.AlchemyModule;

import org.jclouds.sshj.config.SshjSshClientModule;

@AlchemyModule(AlchemyModule.Environment.All)
public class ContainerModule extends AbstractModule {

    @Override
    protected void configure() {

        install(new SshjSshClientModule());
    }

}
