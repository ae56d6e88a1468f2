/*
 * Describes the docker-standalone API to jclouds. The no-argument constructor fills a Builder with
 * a fixed id, name, endpoint and version, plus the single module
 * DockerStandaloneComputeServiceContextModule, and build turns that Builder back into metadata;
 * toBuilder copies an existing instance into a fresh Builder so one field can be changed and
 * rebuilt.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import static com.aerospike.cirya.jclouds.docker.standalone.DockerStandaloneProviderMetadata.DEFAULT_ENDPOINT;
import static com.aerospike.cirya.jclouds.docker.standalone.DockerStandaloneProviderMetadata.DOCKER_INFRA_PROVIDER;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Module;

import java.net.URI;

import org.jclouds.apis.internal.BaseApiMetadata;
import org.jclouds.compute.ComputeServiceContext;

/**
 * The "docker-standalone" API: a pool made of the one Docker engine its endpoint names.
 */
public class DockerStandaloneApiMetadata extends BaseApiMetadata {

   public DockerStandaloneApiMetadata() {
      this(new Builder());
   }

   protected DockerStandaloneApiMetadata(Builder builder) {
      super(builder);
   }

   @Override
   public Builder toBuilder() {
      // fromApiMetadata copies every field of this instance onto the new Builder.
      return (Builder) new Builder().fromApiMetadata(this);
   }

   public static class Builder extends BaseApiMetadata.Builder<Builder> {

      /**
       * Identity and credential default to empty strings, so a context can be built without any
       * login; documentation and default endpoint share the DEFAULT_ENDPOINT value, and
       * ComputeServiceContext is the only view offered.
       */
      protected Builder() {
         id(DOCKER_INFRA_PROVIDER)
               .name(DOCKER_INFRA_PROVIDER)
               .identityName("unused")
               .defaultIdentity("")
               .defaultCredential("")
               .documentation(URI.create(DEFAULT_ENDPOINT))
               .version("cirya-1.0")
               .defaultEndpoint(DEFAULT_ENDPOINT)
               .view(ComputeServiceContext.class)
               .defaultModules(ImmutableSet.<Class<? extends Module>>of(
                     DockerStandaloneComputeServiceContextModule.class));
      }

      @Override
      public DockerStandaloneApiMetadata build() {
         return new DockerStandaloneApiMetadata(this);
      }

      /**
       * Lets the inherited fluent setters return this concrete Builder, so the chain in the
       * constructor needs no casts.
       */
      @Override
      protected Builder self() {
         return this;
      }
   }
}
