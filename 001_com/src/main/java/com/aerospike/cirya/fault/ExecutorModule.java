/*
 * Guice module whose only binding is the @Provides method below, registered for every environment
 * through AlchemyModule.
 */
package com.aerospike.cirya.fault;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.strandls.alchemy.inject.AlchemyModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@AlchemyModule(AlchemyModule.Environment.All)
public class ExecutorModule extends AbstractModule {

	@Override
	protected void configure() {
		
	}
	
	@Provides
	ExecutorService getExecutor() {
		// The method is unscoped, so each injection, or each Provider get, creates a new cached
		// thread pool.
		return Executors.newCachedThreadPool();
	}

}
