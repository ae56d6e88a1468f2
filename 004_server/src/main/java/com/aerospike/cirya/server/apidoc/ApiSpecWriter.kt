package com.aerospike.cirya.server.apidoc

import com.aerospike.cirya.server.app.CiryaApplication
import com.aerospike.cirya.server.app.WebServiceLister
import io.swagger.jaxrs.Reader
import io.swagger.models.Info
import io.swagger.models.Swagger
import io.swagger.util.Json
import java.io.File
import javax.ws.rs.ApplicationPath

/**
 * Writes the API spec that the server's annotations give to the file named by the first
 * argument; the build generates the REST client library from it.
 */
fun main(args: Array<String>) {
    val swagger = Swagger()
        .basePath(CiryaApplication::class.java.getAnnotation(ApplicationPath::class.java).value)
        .info(Info().title("Cirya REST ${CiryaApplication.API_VERSION}").version(CiryaApplication.API_VERSION))
    Reader(swagger).read(WebServiceLister.serviceClasses)
    // The reader gives a method name already used by another resource a "_N" suffix; the client
    // keeps the server's method names.
    swagger.paths.values.flatMap { it.operations }
        .forEach { it.operationId = it.operationId.replace(Regex("_\\d+$"), "") }
    File(args[0]).apply { parentFile.mkdirs() }.writeText(Json.pretty().writeValueAsString(swagger))
}
