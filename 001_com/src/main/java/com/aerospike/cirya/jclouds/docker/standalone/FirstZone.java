/*
 * Picks the implicit default location for jclouds: the first location of ZONE scope in the set
 * that the injected memoized supplier returns.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;

import java.util.NoSuchElementException;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.collect.Memoized;
import org.jclouds.domain.Location;
import org.jclouds.location.functions.ToIdAndScope;
import org.jclouds.location.predicates.LocationPredicates;
import org.jclouds.location.suppliers.ImplicitLocationSupplier;

@Singleton
public class FirstZone implements ImplicitLocationSupplier {
	private final Supplier<Set<? extends Location>> locationsSupplier;

	@Inject
	FirstZone(@Memoized Supplier<Set<? extends Location>> locationsSupplier) {
		// A null supplier fails here, at injection time, rather than on the first call to get.
		this.locationsSupplier = Preconditions.checkNotNull(locationsSupplier, "locationsSupplierSupplier");
	}

	/**
	 * Returns the first location of scope ZONE; fails when none of the
	 * locations is a zone.
	 */
	@Override
	public Location get() {
		// The supplier is asked on every call, so the answer follows whatever set it returns; when
		// several locations are zones, the set's own iteration order decides which one comes
		// first.
		Set<? extends Location> locations = locationsSupplier.get();
		try {
			return Iterables.find(locations, LocationPredicates.isZone());
		} catch (NoSuchElementException e) {
			throw new NoSuchElementException("none to of the locations are scope ZONE: "+ Iterables.transform(locations, ToIdAndScope.INSTANCE));
		}
	}
}
