/*
 * Supplies the one image jclouds may choose for a docker-standalone node: an Ubuntu 16.04 x86_64
 * image marked available. Its id, provider id and name are all the provider id, it sits at a
 * host-scope location of the same id, and it carries default login credentials. Each call to get
 * builds the set anew.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import static com.aerospike.cirya.jclouds.docker.standalone.DockerStandaloneProviderMetadata.DOCKER_INFRA_PROVIDER;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Set;

import org.jclouds.collect.Memoized;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.compute.domain.internal.ImageImpl;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.domain.internal.LocationImpl;

@Memoized
public class Images implements Supplier<Set<? extends Image>> {

   @Override
   public Set<? extends Image> get() {
      Location location = new LocationImpl(LocationScope.HOST,
            DOCKER_INFRA_PROVIDER, "", null, Collections.emptyList(), Collections.emptyMap());
      LoginCredentials credentials = LoginCredentials.builder()
            .identity("ubuntu")
            .credential("ubuntu")
            .build();
      // The URI constructor declares the checked URISyntaxException, which cannot pass through the
      // Supplier signature, so it is rethrown unchecked; the literal string parses as a relative
      // URI, so this branch is not reached.
      try {
         return ImmutableSet.of(new ImageImpl(DOCKER_INFRA_PROVIDER,
               DOCKER_INFRA_PROVIDER, DOCKER_INFRA_PROVIDER, location, new URI("localhost"),
               Collections.emptyMap(), Collections.emptySet(),
               new OperatingSystem(OsFamily.UBUNTU, "ubuntu", "16.04", "x86_64", "", true), Image.Status.AVAILABLE, "",
               "Image does not apply", "0.1", credentials));
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
      
   }

}
