/*
 * Sends a signal to a named process inside each running container by running a pkill command
 * through ContainerService. undo is empty, so applying this fault has no reversal here. toString
 * reports the process, the signal and the container names as JSON.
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
public class SignalProcessFault implements ClusterFault {

    private final Set<? extends NodeMetadata> containers;
    private final ObjectWriter writer;
    private final ContainerService containerService;
    private final String process;
    private final String signal;

    @Override public void apply() throws Exception {
        // Containers not RUNNING at apply time are skipped.
        Set<? extends NodeMetadata> toSignal = containers
                .stream().filter(c -> containerService
                        .getStatus(c) == Status.RUNNING).collect(Collectors.toSet());
        // The signal and process strings are inserted verbatim, so the signal must already be in
        // the form pkill takes as an option and the process is used as pkill's match pattern.
        containerService.runScript(toSignal, String.format("pkill %s %s", signal, process), true);

    }

    @Override public void undo() throws Exception {

    }

    @Inject
    public SignalProcessFault(
            ObjectMapper objectMapper,
            ContainerService containerService,
            @Assisted("process")
            String process,
            @Assisted("signal")
            String signal,
            @Assisted
            Set<? extends NodeMetadata> containers) {
        this.process = process;
        this.signal = signal;
        this.containers = containers;
        this.containerService = containerService;
        writer = objectMapper.writerWithDefaultPrettyPrinter();
    }

    @Override
    public String toString() {
        try {
            return String.format("SignalProcessFault process:%s signal:%s containers:(%s)",
                    process,
                    signal,
                    writer.writeValueAsString(containers.stream().map(c -> c.getName())
                            .collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        }
    }
}
