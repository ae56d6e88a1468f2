/*
 * Response shape for one listed container image, with tags defaulting to empty.
 */
package com.aerospike.cirya.server.service.container

data class Image (val id: String, val name: String, val tags: List<String> = listOf())
