/*
 * Wires the jclouds compute service for docker-standalone by adding provider bindings after the
 * base module's own. Listing, lookup, creation and destruction of nodes all go to one class,
 * DockerStandaloneListNodeStrategy, while reboot, resume and suspend each get their own strategy.
 * Hardware and image lookup reuse the fixed-pool classes, locations pass through unchanged, and
 * FirstZone supplies the implicit location.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.aerospike.cirya.jclouds.fixed.FixedGetImageStrategy;
import com.aerospike.cirya.jclouds.fixed.FixedHardwareSupplier;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.inject.TypeLiteral;

import java.util.Set;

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

/**
 * Binds the jclouds compute interfaces to the docker-standalone parts: one node, the engine.
 */
public class DockerStandaloneComputeServiceContextModule extends BaseComputeServiceContextModule {

   @Override
   protected void configure() {
      // The base module's bindings are set up first; the ones below add the provider-specific
      // parts.
      super.configure();
      bind(TemplateOptions.class).to(DockerStandaloneTemplateOptions.class);
      // The anonymous TypeLiteral keeps the generic type, so Guice can tell Function<Location,
      // Location> apart from other Functions; identity returns each location unchanged.
      bind(new TypeLiteral<Function<Location, Location>>() {
      }).toInstance(Functions.<Location>identity());
      bind(ImplicitLocationSupplier.class).to(FirstZone.class);
      // Every node reports the single "fixed" hardware profile that FixedHardwareSupplier builds.
      bind(new TypeLiteral<Supplier<Set<? extends Hardware>>>() {
      }).to(FixedHardwareSupplier.class);
      bind(new TypeLiteral<Supplier<Set<? extends Location>>>() {
      }).to(DockerStandaloneLocationSupplier.class);
      bind(new TypeLiteral<Supplier<Set<? extends Image>>>() {
      }).to(Images.class);
      // One class answers list, get, create and destroy, so a change to how nodes are found or
      // tracked has to be made there for all four operations.
      bind(ListNodesStrategy.class).to(DockerStandaloneListNodeStrategy.class);
      bind(GetNodeMetadataStrategy.class).to(DockerStandaloneListNodeStrategy.class);
      bind(CreateNodeWithGroupEncodedIntoName.class).to(DockerStandaloneListNodeStrategy.class);
      bind(DestroyNodeStrategy.class).to(DockerStandaloneListNodeStrategy.class);
      // Searches the set from the Images supplier bound above and yields null when no image has
      // the requested id.
      bind(GetImageStrategy.class).to(FixedGetImageStrategy.class);
      bind(RebootNodeStrategy.class).to(DockerStandaloneRebootNodeStrategy.class);
      bind(ResumeNodeStrategy.class).to(DockerStandaloneResumeNodeStrategy.class);
      bind(SuspendNodeStrategy.class).to(DockerStandaloneSuspendNodeStrategy.class);
   }
}
