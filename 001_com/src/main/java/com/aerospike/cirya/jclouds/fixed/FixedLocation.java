/*
 * A single hard-coded jclouds location with region scope and id "fixed", which is a top-level
 * location because its parent is null.
 */
package com.aerospike.cirya.jclouds.fixed;

import java.util.Map;
import java.util.Set;

import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;

public class FixedLocation implements Location {

    @Override
    public LocationScope getScope() {
        return LocationScope.REGION;
    }

    @Override
    public String getId() {
        return "fixed";
    }

    @Override
    public String getDescription() {
        return "fixed locations";
    }

    @Override
    public Location getParent() {
        return null;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // Metadata and the ISO 3166 code set come back as null rather than empty, so callers must
        // check for null.
        return null;
    }

    @Override
    public Set<String> getIso3166Codes() {
        return null;
    }
}
