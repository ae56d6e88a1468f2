/*
 * Starts an embedded Undertow HTTP server that hosts the Cirya JAX-RS application through RESTEasy
 * with Guice wiring, plus a servlet that serves WebJar assets. Picocli fills the option fields
 * from the command line and then invokes call, which builds the servlet deployment, mounts it
 * under the application's context path and binds a listener to the resolved port. The port is
 * resolved lazily on first use, so the parsed options are already set by then.
 */
package com.aerospike.cirya.server

import com.aerospike.cirya.server.app.CiryaApplication
import com.aerospike.cirya.server.app.GuiceConfiguratorModule
import com.aerospike.cirya.server.service.session.CiryaServicesModule
import com.google.common.net.InetAddresses
import io.undertow.Undertow
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.Servlets
import io.undertow.servlet.api.ListenerInfo
import io.undertow.servlet.api.ServletContainer
import org.apache.commons.lang3.StringUtils
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer
import org.jboss.resteasy.spi.ResteasyDeployment
import org.webjars.servlet.WebjarsServlet
import picocli.CommandLine
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import javax.ws.rs.ApplicationPath
import kotlin.math.abs
import kotlin.system.exitProcess

@CommandLine.Command(name = "cirya-server", description = ["Cirya server"])
class CiryaHttpServer : Callable<Void> {
    companion object {
        private const val CIRYA_SERVER_PORT_ENV_NAME = "CIRYA_PORT"
        private const val CIRYA_SERVER_PORT_MIN = 54545
        private val defaultServerPort: Int

        init {
            // Per-user default port derived from the user name hash
            val range = '\u2aee'
            // The remainder of the hash lies strictly between minus and plus the char's code, so
            // abs keeps the offset non-negative and below that code. Each user name therefore maps
            // to a fixed port at or above CIRYA_SERVER_PORT_MIN.
            defaultServerPort = CIRYA_SERVER_PORT_MIN + abs(System.getProperty("user.name").hashCode() % range.code)
        }
    }

    @CommandLine.Option(names = ["--gradle"], description = ["mark a temporary run for gradle tasks"], hidden = true)
    var gradle = false

    @CommandLine.Option(names = ["-p", "--port"], description = ["start Cirya server"])
    var port: Int? = null

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true, description = ["display this help and exit"])
    var help = false

    private val serverPort by lazy {
        when {
            port != null -> port!!
            // The environment value is used only when it is non-blank and made up solely of
            // digits; otherwise the user-derived default applies.
            !StringUtils.isBlank(System.getenv(CIRYA_SERVER_PORT_ENV_NAME)) && System.getenv(CIRYA_SERVER_PORT_ENV_NAME).matches("\\d+".toRegex()) -> System.getenv(
                CIRYA_SERVER_PORT_ENV_NAME
            ).toInt()

            else -> defaultServerPort
        }
    }

    override fun call(): Void? {
        val ciryaApplication = CiryaApplication()
        // When the application class has no @ApplicationPath annotation, the deployment is mounted
        // at the root path.
        val contextPath = ciryaApplication.javaClass.getAnnotation(ApplicationPath::class.java)
            ?.let { it.value }
            ?: "/"
        val deployment = ResteasyDeployment().apply {
            this.applicationClass = ciryaApplication.javaClass.name
        }
        val modules = listOf(
            GuiceConfiguratorModule::class.java,
            CiryaServicesModule::class.java
        )

        val di = UndertowJaxrsServer().undertowDeployment(deployment).apply {
            this.classLoader = ciryaApplication.javaClass.classLoader
            this.contextPath = contextPath
            this.deploymentName = "Cirya Rest API"
            // The Guice bootstrap listener added below reads this comma-separated list of module
            // class names to build the injector.
            addInitParameter("resteasy.guice.modules", modules.joinToString(",") { it.canonicalName })
            addListener(ListenerInfo(GuiceResteasyBootstrapServletContextListener::class.java))
        }

        val mappingUrl = "/webjars/*"
        di.addServlet(
            Servlets
                .servlet("WebjarsServlet", WebjarsServlet::class.java)
                .setAsyncSupported(true)
                .setLoadOnStartup(2)
                .addMapping(mappingUrl)
        )

        val root = PathHandler()
        val container = ServletContainer.Factory.newInstance()
        val manager = container.addDeployment(di)
        // The deployment must be deployed before start, which returns the handler registered under
        // the context path.
        manager.deploy()
        root.addPrefixPath(di.contextPath, manager.start())

        val server = Undertow.builder()
            .addHttpListener(serverPort, InetAddresses.toAddrString(InetSocketAddress(0).address))
            .setHandler(root)
            .build()
        try {
            server.start()
        } catch (e: Exception) {
            System.err.println("Cirya server could not start on port $serverPort: ${e.message}")
            // A start failure ends the process with status 1 instead of returning.
            exitProcess(1)
        }
        return null
    }
}

fun main(args: Array<String>) {
    CommandLine.call(CiryaHttpServer(), *args)
}
