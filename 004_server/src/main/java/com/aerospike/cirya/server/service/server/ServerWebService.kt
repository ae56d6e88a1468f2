/*
 * Serves two HTTP endpoints under /server. The version endpoint returns build details parsed from
 * a bundled JSON resource. The stop endpoint ends the JVM. The resource is read lazily on the
 * first request, and the parsed object is reused after that. Stopping runs the exit on a daemon
 * timer after a short delay rather than inside the request thread.
 */
package com.aerospike.cirya.server.service.server

import com.fasterxml.jackson.databind.ObjectMapper
import io.swagger.annotations.Api
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import org.apache.commons.io.IOUtils

@Singleton
@Api("server")
@Path("/server")
class ServerWebService @Inject constructor(objectMapperProvider: Provider<ObjectMapper>) {

    companion object {
        const val SERVER_VERSION_RESOURCE = "/cirya-server-version.json"
    }

    /**
     * A daemon thread, so a pending stop task never keeps the JVM alive by itself.
     */
    private val timer = Timer("cirya-injector-reaper", true)

    /**
     * Synchronized lazy initialisation means concurrent first requests parse the resource only
     * once.
     */
    private val version by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val versionInputStream = ServerWebService::class.java.getResourceAsStream(SERVER_VERSION_RESOURCE)
        val versionJsonString = versionInputStream.use { IOUtils.toString(it, Charset.defaultCharset()) }
        objectMapperProvider.get().readValue(versionJsonString, CiryaServerVersion::class.java)
    }

    @GET
    @Path("/version")
    @Produces(MediaType.APPLICATION_JSON)
    fun version(): CiryaServerVersion = version

    @DELETE
    @Path("/stop")
    fun stop() {
        try {
            // The 500 ms delay lets the response to this DELETE be sent before the process exits.
            // If scheduling throws, the catch exits straight away.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    System.exit(0)
                }
            }, 500L)
        } catch (ex: Exception) {
            System.exit(0)
        }
    }

}
