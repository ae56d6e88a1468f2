/*
 * Stops asd on the containers whose status is RUNNING and logs their names, either gracefully
 * through stopAsd or abruptly through abortAsd depending on the graceful flag. apply() does not
 * wait for asd to exit. undo() starts asd again and polls isAsdRunning for up to 10 seconds, then
 * throws if any container in the full set still reports asd not running.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.aerospike.AerospikeService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@EqualsAndHashCode
public class AsdStopFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(AsdStopFault.class);
    private final AerospikeService aerospikeService;
    private final Set<? extends NodeMetadata> containers;
    private final boolean graceful;
    /**
     * A pretty-printing writer from the injected mapper that renders lists of container names as
     * JSON for the logs and toString.
     */
    ObjectWriter writer;

    @Inject
    public AsdStopFault(ObjectMapper objectMapper, AerospikeService aerospikeService,
                        @Assisted Set<? extends NodeMetadata> containers) {
        this(objectMapper, aerospikeService, containers, true);
    }

    /**
     * This constructor is package-private so the abort subclass can pass graceful=false; the
     * public constructor always uses true.
     */
    AsdStopFault(ObjectMapper objectMapper, AerospikeService aerospikeService,
                 @Assisted Set<? extends NodeMetadata> containers,
                 @Assisted boolean graceful) {
        this.aerospikeService = aerospikeService;
        this.containers = containers;
        writer = objectMapper.writerWithDefaultPrettyPrinter();
        this.graceful = graceful;
    }

    @Override
    public void apply() throws Exception {
        // The filter uses the status from getStatus, so a container that is not RUNNING at this
        // moment is skipped and left as it was.
        Set<? extends NodeMetadata> toStop = containers
                .parallelStream()
                .filter(c -> aerospikeService.getStatus(c) == NodeMetadata.Status.RUNNING)
                .collect(Collectors.toSet());

        if (graceful) {
            aerospikeService.stopAsd(toStop);
        } else {
            aerospikeService.abortAsd(toStop);
        }

        log.info("Stopped asd on containers {}", writer.writeValueAsString(toStop.stream().map(c -> c.getName()).collect(Collectors.toList())));
    }

    @Override
    public String toString() {
        try {
            return String.format("AsdStop(%s)", writer.writeValueAsString(containers.stream()
                    .map(c -> c.getName()).collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    @SuppressWarnings("BusyWait")
    public void undo() throws Exception {
        long endTime = System.currentTimeMillis() + 10000L;
        // Only containers that getStatus reports as RUNNING are started here.
        Set<? extends NodeMetadata> toStart = containers
                .parallelStream()
                .filter(c -> aerospikeService.getStatus(c) == NodeMetadata.Status.RUNNING)
                .collect(Collectors.toSet());

        aerospikeService.startAsds(toStart);
        // A check that throws is retried after 500 ms; the loop ends early once no container in
        // toStart reports false.
        while (endTime > System.currentTimeMillis()) {
            try {
                if (!aerospikeService.isAsdRunning(toStart).values().contains(false)) {
                    break;
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
            }
        }
        // This final check covers every container in the set, not just the ones started above, so
        // any of them without running asd makes undo throw.
        if (aerospikeService.isAsdRunning(containers).values().contains(false)) {
            throw new RuntimeException("Failed to start containers " + containers);
        }
        log.info("Started asd on containers {}", writer.writeValueAsString(containers.stream().map(c -> c.getName()).collect(Collectors.toList())));
    }
}
