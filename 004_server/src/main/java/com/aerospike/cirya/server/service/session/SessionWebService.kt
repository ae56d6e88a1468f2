/*
 * Records config file paths as sessions in one shared concurrent set held by this singleton.
 * Starting a session adds the posted path and sets it as a cookie, and ending one reads that
 * cookie back through configFilePath, drops the path and blanks the cookie. Listing returns the
 * set itself.
 */
package com.aerospike.cirya.server.service.session

import io.swagger.annotations.Api
import java.util.concurrent.ConcurrentSkipListSet
import javax.inject.Singleton
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.NewCookie
import javax.ws.rs.core.Response
import org.jboss.resteasy.spi.ResteasyProviderFactory

@Api("session")
@Path("/sessions")
@Singleton class SessionWebService {
    companion object { private const val CONFIG_COOKIE_NAME = "cirya.config.file" }

    private val configFilePaths = ConcurrentSkipListSet<String>()

    /**
     * Begin a session by setting the cirya config file.
     *
     * @param ciryaConfigFile the config file
     * @return a response
     */
    @POST@Path("/")@Consumes(MediaType.APPLICATION_JSON)
    fun begin(ciryaConfigFile: String): Response {
        configFilePaths.add(ciryaConfigFile)
        return Response.ok().cookie(NewCookie(CONFIG_COOKIE_NAME, ciryaConfigFile)).build()
    }

    /**
     * End the current session.
     */
    @DELETE@Path("/")
    fun end(): Response {
        // configFilePath throws when no non-blank cookie is present, so ending without a session
        // fails; it may re-add the path just before this removal.
        configFilePaths.remove(configFilePath())
        // A blank value makes later configFilePath calls skip this cookie and throw.
        return Response.ok().cookie(NewCookie(CONFIG_COOKIE_NAME, "")).build()
    }

    /**
     * List all sessions.
     */
    @GET@Path("/")@Produces(MediaType.APPLICATION_JSON)
    fun sessions(): Set<String> {
        return configFilePaths
    }

    /**
     * Gets the configfile path for the current http session
     */
    fun configFilePath(): String {
        val request: HttpServletRequest = ResteasyProviderFactory.getContextData(HttpServletRequest::class.java)
        for (cookie in request.cookies ?: emptyArray())
            if (cookie.name == CONFIG_COOKIE_NAME)
                // Blank values count as no session, so the loop moves on to any later cookie.
                if (!cookie.value.isNullOrBlank()) {
                    cookie.value.also {
                        // Restores a path missing from the set, for example one removed by end()
                        // elsewhere.
                        synchronized(configFilePaths) {
                            if (!configFilePaths.contains(it))
                                configFilePaths.add(it)
                        }
                    }.also { return it }
                }
        throw Exception("invalid session")
    }
}
