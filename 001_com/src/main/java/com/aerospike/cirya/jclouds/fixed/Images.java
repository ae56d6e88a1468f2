/*
 * Supplies the one image the fixed provider offers. It is an Ubuntu 16.04 x86_64 image with
 * host-scoped location "fixed", its status is always AVAILABLE, and its default login identity is
 * "ubuntu". The @Memoized annotation marks it as the qualified supplier for the image set.
 */
package com.aerospike.cirya.jclouds.fixed;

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
        
         // Host-scoped location with id "fixed", an empty description, no parent, and empty ISO
         // code and metadata collections.
         Location location = new LocationImpl(LocationScope.HOST,
                "fixed",
                "",
                 null,
                 Collections.<String>emptyList(),
                 Collections.<String, Object>emptyMap());
       
        // No password: each host logs in with the user and key or password of its own entry.
        LoginCredentials credentials = LoginCredentials
                .builder().identity("ubuntu").build();

        // Declared before the try block so that URISyntaxException, a checked exception from the
        // URI constructor, can be handled around the image construction.
        Image image = null;
        try {
            // The image id, provider id and name are all "fixed". The operating system is UBUNTU
            // "16.04" "x86_64" with the 64-bit flag true, the version is "0.1", and the URI is the
            // relative reference "localhost".
            image = new ImageImpl("fixed",
                    "fixed",
                    "fixed",
                    location,
                    new URI("localhost"),
                    Collections.<String, String>emptyMap(),
                    Collections.<String>emptySet(),
                    new OperatingSystem(OsFamily.UBUNTU, "ubuntu", "16.04", "x86_64", "", true),
                    Image.Status.AVAILABLE,
                    "",
                    "Image does not apply",
                   "0.1",
                    credentials);

            return ImmutableSet.of(image);
        }
        catch (URISyntaxException e) {
            // Rethrown unchecked, because Supplier.get cannot declare checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
