/*
 * Holds container config groups and worker pools by name, and its getters return immutable copies,
 * treating a null map as empty.
 */
package com.aerospike.cirya.container;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
public class ContainerConfig {

	/**
	 * Container config groups keyed by group name. Default: {}
	 */
	private final Map<String, ContainerConfigGroup> groups;

	/**
	 * A map of container pool names for worker nodes. Default: {}
	 */
	@JsonAlias("pool-config")
	private final Map<String, ContainerPoolConfig> pools;

	/**
	 * The private no-arg constructor starts both maps empty.
	 */
	private ContainerConfig() {
		this(Collections.emptyMap(), Collections.emptyMap());
	}

	public final Map<String, ContainerConfigGroup> getGroups() {
		if (groups == null) {
			return Collections.emptyMap();
		}
		// ImmutableMap.copyOf takes a snapshot, so callers cannot change the config through it,
		// and it throws on null keys or values.
		return ImmutableMap.copyOf(groups);
	}

	public Map<String, ContainerPoolConfig> getPools() {
		if (pools == null) {
			return Collections.emptyMap();
		}
		return ImmutableMap.copyOf(pools);
	}

}
