package com.aerospike.cirya.container;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor
@Builder(toBuilder = true)
@EqualsAndHashCode
@Getter
public class ContainerPoolConfig {

	/**
	 * The MTU size to use for the container network pool. Default: 1500
	 */
	@Builder.Default
	private int mtu = 1500;

	/**
	 * The number of worker nodes to deploy. Default: 0
	 */
	@Builder.Default
	private int numWorkers = 0;

	/**
	 * Whether to run a docker registry. Default: true
	 */
	@Builder.Default
	private boolean runDockerRegistry = true;

	/**
	 * The docker registry port. Default: 5000
	 */
	@Builder.Default
	private int dockerRegistryPort = 5000;

	/**
	 * A list of pre-existing docker registries. Default: []
	 */
	@Builder.Default
	private List<String> dockerRegistries = Collections.emptyList();

	private ContainerPoolConfig() {
		this(1500, 0, true, 5000, Collections.emptyList());
	}

}
