/*
 * Holds the name, version, API path, revision and build time that the server reports about itself.
 */
package com.aerospike.cirya.server.service.server

data class CiryaServerVersion(
    val name: String?,
    val version: String?,
    val apiPath: String?,
    val revision: String?,
    val buildTime: String?
) {
    // No-arg constructor for deserialization
    @Suppress("unused")
    private constructor() : this(null, null, null, null, null)
}
