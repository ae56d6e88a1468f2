/*
 * Configures the Swagger API description when the JAX-RS application is built, and registers the
 * Swagger listing endpoints and the exception mapper under /rest/v1.
 */
package com.aerospike.cirya.server.app

import io.swagger.jaxrs.config.BeanConfig
import io.swagger.jaxrs.listing.ApiListingResource
import io.swagger.jaxrs.listing.SwaggerSerializers
import javax.ws.rs.ApplicationPath
import javax.ws.rs.core.Application

@ApplicationPath("/rest/v1")
class CiryaApplication : Application() {
  init {
    val beanConfig = BeanConfig()
    beanConfig.version = API_VERSION
    beanConfig.title = "Cirya REST $API_VERSION"
    beanConfig.schemes = arrayOf("http")
    // Reads the path from this class's own annotation, so the Swagger base path follows "/rest/v1"
    // if that annotation changes.
    beanConfig.basePath = CiryaApplication::class.java.getAnnotation(ApplicationPath::class.java).value;
    beanConfig.resourcePackage = "com.aerospike.cirya.server.service"
    // Setting scan to true runs the scan, so the fields above must already be set.
    beanConfig.scan = true
    beanConfig.setPrettyPrint(true)
  }

  override fun getClasses(): Set<Class<*>> {
    val resources = LinkedHashSet<Class<*>>()
    resources.add(ApiListingResource::class.java)
    resources.add(SwaggerSerializers::class.java)
    resources.add(CiryaApplicationExceptionMapper::class.java)
    return resources
  }

  companion object {
    const val API_VERSION = "v1"
  }
}
