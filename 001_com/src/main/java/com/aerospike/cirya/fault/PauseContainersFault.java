/*
 * Pauses a fixed set of containers through ContainerService and later resumes them. Status checks
 * make apply act only on running containers and undo only on suspended ones, so containers in any
 * other state are left untouched. toString lists the container names as pretty JSON.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.container.ContainerService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Data;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadata.Status;

@Data
public class PauseContainersFault implements ClusterFault {

    private final Set<? extends NodeMetadata> containers;
    private final ContainerService containerService;
    private final ObjectWriter writer;

    @Override public void apply() throws Exception {
        // Status is read per container at apply time; anything not RUNNING is skipped.
        Set<? extends NodeMetadata> toPause = containers
                .stream().filter(c -> containerService
                        .getStatus(c) == Status.RUNNING).collect(Collectors.toSet());
        containerService.pauseContainers(toPause);

    }

    @Override public void undo() throws Exception {
        // Only containers currently SUSPENDED are resumed, including any paused by other means.
        Set<? extends NodeMetadata> toUnPause = containers
                .stream().filter(c -> containerService
                        .getStatus(c) == Status.SUSPENDED).collect(Collectors.toSet());
        containerService.unpauseContainers(toUnPause);
    }

    @Inject
    public PauseContainersFault(
            ObjectMapper objectMapper,
            ContainerService containerService,
            @Assisted
            Set<? extends NodeMetadata> containers) {
        this.containers = containers;
        this.containerService = containerService;
        // The pretty-printing writer is built once and reused by toString.
        writer = objectMapper.writerWithDefaultPrettyPrinter();
    }

    @Override
    public String toString() {
        try {
            return String.format("Pause(%s)",
                    writer.writeValueAsString(containers.stream().map(c -> c.getName())
                            .collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            // Serializing a list of name strings is not expected to fail, so failure is treated as
            // an invariant breach.
            throw new AssertionError(e);
        }
    }
}
