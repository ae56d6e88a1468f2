/*
 * Guice module that wires the jclouds compute service to the fixed-host implementations. configure
 * binds the compute service, template options, node creation, the hardware, location and image
 * suppliers, and the node lifecycle strategies to fixed classes. It also provides, once per
 * injector, the host configuration map under the FIXED_HOSTS_CONFIG name. That map is built from
 * the provider configuration of the injected infrastructure pool, and the node creation strategy
 * receives it.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.infrastructure.FixedMapToHostConfig;
import com.aerospike.cirya.infrastructure.InfrastructurePool;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import java.util.Map;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.config.BaseComputeServiceContextModule;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.compute.strategy.CreateNodeWithGroupEncodedIntoName;
import org.jclouds.compute.strategy.DestroyNodeStrategy;
import org.jclouds.compute.strategy.GetImageStrategy;
import org.jclouds.compute.strategy.GetNodeMetadataStrategy;
import org.jclouds.compute.strategy.ListNodesStrategy;
import org.jclouds.compute.strategy.RebootNodeStrategy;
import org.jclouds.compute.strategy.ResumeNodeStrategy;
import org.jclouds.compute.strategy.SuspendNodeStrategy;
import org.jclouds.domain.Location;
import org.jclouds.location.suppliers.ImplicitLocationSupplier;

public class FixedComputeServiceContextModule extends BaseComputeServiceContextModule {
	
	@Override
	protected void configure() {
		// Runs the base module's configuration first; the bindings below supply the fixed-host
		// pieces.
		super.configure();
		bind(ComputeService.class).to(FixedComputeService.class);
		bind(TemplateOptions.class).to(FixedTemplateOptions.class);
		bind(CreateNodeWithGroupEncodedIntoName.class).to(FixedCreateNodeWithGroupEncodedIntoName.class);
		// Locations pass through unchanged, since the identity function returns its argument.
		bind(new TypeLiteral<Function<Location, Location>>() {
		}).toInstance(Functions.<Location>identity());
		// The implicit location is the first zone the location supplier reports.
		bind(ImplicitLocationSupplier.class).to(org.jclouds.location.suppliers.implicit.FirstZone.class);
		bind(new TypeLiteral<Supplier<Set<? extends Hardware>>>() {
		}).to(FixedHardwareSupplier.class);
		bind(new TypeLiteral<Supplier<Set<? extends Location>>>() {
		}).to(FixedLocationSupplier.class);
		bind(new TypeLiteral<Supplier<Set<? extends Image>>>() {
		}).to(Images.class);
		bind(GetNodeMetadataStrategy.class).to(FixedGetNodeMetadataStrategy.class);
		bind(ListNodesStrategy.class).to(FixedListNodeStrategy.class);
		bind(DestroyNodeStrategy.class).to(FixedDestroyNodeStrategy.class);
		bind(ResumeNodeStrategy.class).to(FixedResumeNodeStrategy.class);
		bind(SuspendNodeStrategy.class).to(FixedSuspendNodeStrategy.class);
		bind(GetImageStrategy.class).to(FixedGetImageStrategy.class);
		bind(RebootNodeStrategy.class).to(FixedRebootNodeStrategy.class);
	}

	@Provides
	@Named(FixedBindingConstants.FIXED_HOSTS_CONFIG)
	@Singleton
	public Map<String, FixedHostConfig> getHostConfig(
			@Named("com.aerospike.cirya.jclouds.fixed.pool") InfrastructurePool pool,
			FixedMapToHostConfig mapToHostConfig)  {
		// The pool is looked up by name, and FixedMapToHostConfig turns its plain provider
		// configuration map into host configs keyed by string.
		Map<String, Object> providerConfig = pool.getProviderConfiguration();
		try {
			return mapToHostConfig.apply(providerConfig);
		} catch (Exception e) {
			throw new RuntimeException("Invalid instance configuration for pool" + pool);
		}
	}
}
