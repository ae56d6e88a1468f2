package com.aerospike.cirya.faut

import com.aerospike.cirya.client.ApiClient
import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.api.NodeApi
import com.google.inject.AbstractModule
import com.google.inject.assistedinject.FactoryModuleBuilder

/**
 * Binds the fault library to a server: the FaultApi and NodeApi of an ApiClient whose session has
 * begun on the caller's config, and the assisted FaultFactory that builds the faults.
 */
class FautModule(private val apiClient: ApiClient) : AbstractModule() {
    override fun configure() {
        bind(FaultApi::class.java).toInstance(FaultApi(apiClient))
        bind(NodeApi::class.java).toInstance(NodeApi(apiClient))
        install(FactoryModuleBuilder().build(FaultFactory::class.java))
    }
}
