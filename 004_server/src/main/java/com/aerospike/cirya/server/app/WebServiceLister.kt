/*
 * Finds JAX-RS resource classes by scanning the classpath with Reflections for types annotated
 * with @Path, limited to the package name taken from SessionWebService. The result is computed
 * once, on first access, and reused.
 */
package com.aerospike.cirya.server.app

import com.aerospike.cirya.server.service.session.SessionWebService
import javax.ws.rs.Path
import org.reflections.Reflections
import org.reflections.scanners.ResourcesScanner
import org.reflections.scanners.SubTypesScanner
import org.reflections.scanners.TypeAnnotationsScanner
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

class WebServiceLister {
  companion object {
    internal val resourcePackage =
        SessionWebService::class.java.`package`
            .name
            .replace("\\.\\w\$", "");
    /**
     * Synchronized lazy initialization, so concurrent first callers wait for a single scan rather
     * than each running one.
     */
    val serviceClasses: Set<Class<*>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      val config = ConfigurationBuilder()
      val acceptablePackages: MutableSet<String> = HashSet()
      if ("" != resourcePackage) {
        // The value may list several comma-separated packages; each non-empty one is added to the
        // scan URLs.
        val parts = resourcePackage.split(",");
        for (pkg in parts) {
          if ("" != pkg) {
            acceptablePackages.add(pkg)
            config.addUrls(ClasspathHelper.forPackage(pkg))
          }
        }
      }
      config.setScanners(ResourcesScanner(), TypeAnnotationsScanner(), SubTypesScanner())
      val reflections = Reflections(config)
      reflections.getTypesAnnotatedWith(Path::class.java).toSet()
    }
  }
}
