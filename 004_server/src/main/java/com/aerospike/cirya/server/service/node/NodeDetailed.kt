/*
 * Wraps a Node with an optional service id and a running flag that defaults to false.
 */
package com.aerospike.cirya.server.service.node

data class NodeDetailed(val node: Node, val serviceId: String? = null, val isServiceRunning: Boolean = false)
