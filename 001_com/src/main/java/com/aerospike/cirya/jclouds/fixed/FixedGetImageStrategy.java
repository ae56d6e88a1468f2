package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Supplier;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.Image;
import org.jclouds.compute.strategy.GetImageStrategy;

/**
 * Finds an image by id among the pool's images; null when there is none.
 */
@Singleton
public class FixedGetImageStrategy implements GetImageStrategy {

    private final Supplier<Set<? extends Image>> images;

    @Inject
    public FixedGetImageStrategy(Supplier<Set<? extends Image>> images) {
        this.images = images;
    }

    @Override
    public Image getImage(String id) {
        return images.get().stream().filter(image -> image.getId().equals(id)).findFirst().orElse(null);
    }
}
