/*
 * Binds every @Path-annotated class found by WebServiceLister into the Guice injector.
 */
package com.aerospike.cirya.server.app

import com.google.inject.Binder
import com.google.inject.Module

class GuiceConfiguratorModule : Module {
  override fun configure(binder: Binder?) {
    val classes = WebServiceLister.serviceClasses;
    classes.forEach { binder?.bind(it) }
  }
}
