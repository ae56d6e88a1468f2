/*
 * Describes the docker-standalone provider to jclouds. A builder sets id and name to the provider
 * id, and sets the endpoint, homepage and console to a local Docker API address on port 2375. It
 * also sets the API metadata and an empty set of default properties. The no-argument constructor
 * uses those preset values, while toBuilder copies an existing instance back into a builder so
 * single fields can be changed before build.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import java.net.URI;
import java.util.Properties;

import org.jclouds.providers.ProviderMetadata;
import org.jclouds.providers.internal.BaseProviderMetadata;

public class DockerStandaloneProviderMetadata extends BaseProviderMetadata {

   public static final String DOCKER_INFRA_PROVIDER = "docker-standalone";
   public static final String DEFAULT_ENDPOINT = "http://localhost:2375";

   public static Builder builder() {
      return new Builder();
   }

   @Override
   public Builder toBuilder() {
      return builder().fromProviderMetadata(this);
   }

   public DockerStandaloneProviderMetadata() {
      super(builder());
   }

   public DockerStandaloneProviderMetadata(Builder builder) {
      super(builder);
   }

   public static Properties defaultProperties() {
      return new Properties();
   }

   public static final class Builder extends BaseProviderMetadata.Builder {

      private Builder() {
         id(DOCKER_INFRA_PROVIDER)
               .name(DOCKER_INFRA_PROVIDER)
               .endpoint(DEFAULT_ENDPOINT)
               .apiMetadata(new DockerStandaloneApiMetadata())
               .homepage(URI.create(DEFAULT_ENDPOINT))
               .console(URI.create(DEFAULT_ENDPOINT))
               .defaultProperties(DockerStandaloneProviderMetadata.defaultProperties());
      }

      @Override
      public DockerStandaloneProviderMetadata build() {
         return new DockerStandaloneProviderMetadata(this);
      }

      @Override
      public Builder fromProviderMetadata(ProviderMetadata in) {
         // Overridden only to return this narrower Builder type, so calls chained after copying
         // can still reach the build that returns DockerStandaloneProviderMetadata.
         super.fromProviderMetadata(in);
         return this;
      }
   }

}
