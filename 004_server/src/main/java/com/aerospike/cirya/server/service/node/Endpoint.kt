/*
 * Pairs a host string with an integer port as one network address.
 */
package com.aerospike.cirya.server.service.node

data class Endpoint(val host: String, val port: Int)
