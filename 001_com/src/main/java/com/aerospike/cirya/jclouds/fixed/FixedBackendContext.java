/*
 * Minimal jclouds Context that answers five calls: getId and getDescription return fixed,
 * getIdentity returns an empty string, close does nothing and isOpen always returns false. The
 * other seven methods throw NoSuchMethodError.
 */
package com.aerospike.cirya.jclouds.fixed;

import java.util.Map;
import java.util.Set;

import org.jclouds.Context;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.jclouds.providers.ProviderMetadata;
import org.jclouds.rest.Utils;

public class FixedBackendContext implements Context {
	

	@Override
	public LocationScope getScope() {
		// NoSuchMethodError is an Error, not an Exception, so handlers that catch Exception will
		// not stop it.
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public String getId() {
		return "fixed";
	}

	@Override
	public String getDescription() {
		return "fixed";
	}

	@Override
	public Location getParent() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public Map<String, Object> getMetadata() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public Set<String> getIso3166Codes() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public String getName() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public ProviderMetadata getProviderMetadata() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public String getIdentity() {
		return "";
	}

	@Override
	public Utils utils() {
		throw new java.lang.NoSuchMethodError();
	}

	@Override
	public void close() {
		return;
	}

	@Override
	public boolean isOpen() {
		return false;
	}
	

}
