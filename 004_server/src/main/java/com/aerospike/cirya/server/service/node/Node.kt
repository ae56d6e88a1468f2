/*
 * Describes one compute node as an immutable value: its identity, cluster, jclouds status,
 * hardware, image, optional operating system, login port and Credentials. Callers can omit the
 * public and private address lists and the port map, which then default to empty.
 */
package com.aerospike.cirya.server.service.node

import org.jclouds.compute.domain.Hardware
import org.jclouds.compute.domain.NodeMetadata.Status
import org.jclouds.compute.domain.OperatingSystem

/**
 * Each portMapping key is an integer port mapped to an Endpoint; equals, hashCode and copy are
 * generated from every constructor field.
 */
data class Node(
        val id: String,
        val name: String,
        val hostName: String,
        val domainName: String,
        val cluster: String,
        val status: Status,
        val isContainer: Boolean,
        val startTime: String,
        val hardware: Hardware,
        val imageId: String,
        // Null on google-compute-engine nodes: the released jclouds gives them no operating system.
        val operatingSystem: OperatingSystem?,
        val loginPort: Int,
        val loginCredentials: Credentials,
        val publicAddresses: List<String> = emptyList(),
        val privateAddresses: List<String> = emptyList(),
        val portMapping: Map<Int, Endpoint> = emptyMap()
)
