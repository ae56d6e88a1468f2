/*
 * Registers FixedComputeEngineApi with Guice as a jclouds HTTP API through
 * BinderUtils.bindHttpApi.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.inject.AbstractModule;

import org.jclouds.rest.config.BinderUtils;

public class FixedApiModule extends AbstractModule {
	
	@Override
	protected void configure() {
		BinderUtils.bindHttpApi(binder(), FixedComputeEngineApi.class);
	}
}
