package com.aerospike.cirya.server.service.node

/**
 * params may be null, unlike the empty map the private constructor supplies.
 */
data class NodeIdsWithParams(val nodeIds: List<String>, val params: Map<String, Any>?) {
    // Empty instance: no node ids and an empty params map
    private constructor() : this(emptyList(), emptyMap())
}
