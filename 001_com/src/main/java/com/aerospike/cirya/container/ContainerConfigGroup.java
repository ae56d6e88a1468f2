package com.aerospike.cirya.container;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Builder(toBuilder = true)
@Getter
@ToString
public class ContainerConfigGroup {

	/**
	 * Read from config by ContainerConfigJsonModule: "raw" in any case gives RAW, anything else
	 * CONTAINER.
	 */
	public static enum ContainerGroupType {
		CONTAINER, RAW
	}

	/**
	 * The container image name to deploy to the specified group.
	 */
	private final String image;

	/**
	 * The container image archive file to use in the deployment.
	 */
	@JsonAlias("image-file")
	private final String imageFile;

	/**
	 * A map of mount points for the container.
	 */
	private final Map<String, String> mount;

	/**
	 * The network name to use for the container deployments.
	 */
	private final String networkName;

	/**
	 * The network subnet to be used for the container deployment network.
	 */
	private final String networkSubnet;

	/**
	 * Indicates whether an overlay network is used.
	 */
	private final boolean overlayNetwork;

	/**
	 * A list of public port numbers for the containers.
	 */
	private final List<Integer> publicPorts;

	/**
	 * A default root user to use for accessing the container.
	 */
	private final String rootUser;

	/**
	 * The root password to use for accessing the container.
	 */
	private final String rootUserPassword;

	/**
	 * Indicates whether su/sudo permissions should be enabled for the root/admin
	 * user.
	 */
	@JsonAlias("authenticate-sudo")
	private final boolean authenticateSudo;

	/**
	 * Type of deployment container or raw.
	 */
	private final ContainerGroupType type;

	/**
	 * The container pool to start the container in.
	 */
	private final String pool;

	/**
	 * Indicates whether the container is reachable over SSH.
	 */
	@JsonAlias({"sshable", "ssh-available", "ssh-able"})
	private final boolean sshAble;

	private ContainerConfigGroup() {
		this(null, null, Collections.emptyMap(), "cirya-network", "10.32.0.1/12", true,
				ImmutableList.of(22, 3000, 3001, 3002, 3003, 3010, 3011, 3012), "root", "root", true,
				ContainerGroupType.CONTAINER, null, true);
	}

}
