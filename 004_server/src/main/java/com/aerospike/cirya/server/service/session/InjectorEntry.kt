/*
 * Pairs a cached injector with its config file's modification time.
 */
package com.aerospike.cirya.server.service.session

import com.google.inject.Injector

internal data class InjectorEntry(
    val configLastModified: Long = 0L,
    val injector: Injector,
)
