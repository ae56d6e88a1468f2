/*
 * Exposes container configuration groups over REST under /container-groups and hands every call to
 * a ContainerService taken from the injected provider at request time. Each per-group route first
 * looks the groupId up in the map returned by getConfigGroups. When the id is absent, it throws
 * NotFoundException, which JAX-RS turns into a 404, before the service is asked for anything else.
 * The POST on the root asks the service to check and fix its container setup. Image listing turns
 * the service's image records into the Image data class.
 */
package com.aerospike.cirya.server.service.container

import com.aerospike.cirya.container.ContainerConfigGroup
import com.aerospike.cirya.container.ContainerService

import io.swagger.annotations.Api

import java.io.File

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.validation.constraints.Null
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

@Api("container-group")
@Singleton
@Path("/container-groups")
@SuppressWarnings("WeakerAccess")
class ContainerGroupWebService @Inject internal constructor(
        private val containerServiceProvider: Provider<ContainerService>) {

    @GET
    @Path("/")
    @Produces("application/json")
    fun groups(): Map<String, ContainerConfigGroup> {
        // The map keys are the group ids that the per-group routes below take as their path
        // parameter.
        return containerServiceProvider.get().getConfigGroups()
    }

    @POST
    @Path("/")
    fun init() {
        // The method returns Unit, so a successful call answers 204 No Content, and any exception
        // from checkFixContainerSetup goes on to the JAX-RS runtime.
        containerServiceProvider.get().checkFixContainerSetup()
    }

    @GET
    @Path("/{groupId}")
    @Produces("application/json")
    fun group(@PathParam("groupId") groupId: String): ContainerConfigGroup {
        // The elvis operator turns a missing key into NotFoundException; for example, a groupId
        // "x" that is not in the map gives a 404 carrying the message "x not found".
        return containerServiceProvider.get().getConfigGroups().get(groupId) ?: throw NotFoundException("$groupId not found")
    }

    @GET
    @Path("/{groupId}/endpoint")
    @Produces("application/json")
    fun endpoint(@PathParam("groupId") groupId: String): String {
        // The group must be in the config map before the service is asked for its endpoint;
        // otherwise the code falls through to the throw below.
        if (null != containerServiceProvider.get().getConfigGroups()[groupId]) {
            return containerServiceProvider.get().getContainerServiceEndpoint(groupId)
        }
        throw NotFoundException("$groupId not found")
    }

    @GET
    @Path("/{groupId}/images")
    @Produces("application/json")
    fun images(@PathParam("groupId") groupId: String): List<Image> {
        if (null != containerServiceProvider.get().getConfigGroups()[groupId]) {
            // Null tags become an empty list, so an image whose tags are null is serialised with
            // tags [].
            return containerServiceProvider.get().listImages(groupId).map { Image(it.id,it.name,it.tags?.toList() ?: listOf())}
        }
        throw NotFoundException("$groupId not found")
    }

    @POST
    @Path("/{groupId}/images")
    fun registerImage(@PathParam("groupId") groupId: String,
                      @QueryParam("name")
                      name: String,
                      @QueryParam("file")
                      dockerFile: String,
                      @Null @QueryParam("contextDir")
                      contextDir: String?,
                      @Null @QueryParam("version")
                      version: String?) {
        val containerService = containerServiceProvider.get()
        if (null != containerService.getConfigGroups()[groupId]) {
            // contextDir is optional, and when it is absent the service gets null instead of a
            // File. The dockerFile string is wrapped as it is, so a relative path resolves against
            // the server's working directory.
            containerService.registerImage(groupId,name,File(dockerFile),contextDir?.let{File(it)})
        }
        else {
            throw NotFoundException("$groupId not found")
        }
    }
}
