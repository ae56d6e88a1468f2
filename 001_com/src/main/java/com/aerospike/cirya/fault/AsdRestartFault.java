/*
 * Restarts asd on the given containers as a cluster fault. apply() picks the containers whose
 * status is RUNNING and stops or aborts asd on them, depending on the graceful flag. It then polls
 * isAsdRunning until none report true, sleeps the restart delay, starts asd, and polls until none
 * report false. Each polling phase has its own 10-second window, followed by a check that throws
 * if the state was not reached. undo() does nothing, since apply() already leaves asd running.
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
public class AsdRestartFault implements ClusterFault {
    private static final Logger log = LoggerFactory.getLogger(AsdRestartFault.class);

    private final AerospikeService aerospikeService;

    private final Set<? extends NodeMetadata> containers;
    /**
     * This is the pause between a confirmed stop and the start; zero or a negative value skips the
     * pause.
     */
    private final int restartDelayMillis;

    /**
     * A pretty-printing writer built once from the injected mapper, used to render container names
     * as JSON for the log line and toString.
     */
    ObjectWriter writer;
    private final boolean graceful;

    @Inject
    public AsdRestartFault(AerospikeService aerospikeService, ObjectMapper objectMapper,
                           @Assisted Set<? extends NodeMetadata> containers,
                           @Assisted int restartDelayMillis) {
        this(aerospikeService, objectMapper, containers, restartDelayMillis, true);
    }

    /**
     * This constructor is package-private so subclasses can choose graceful=false; the public
     * injected constructor always passes true.
     */
    AsdRestartFault(AerospikeService aerospikeService, ObjectMapper objectMapper,
                    Set<? extends NodeMetadata> containers, int restartDelayMillis, boolean graceful) {
        this.containers = containers;
        this.restartDelayMillis = restartDelayMillis;
        this.aerospikeService = aerospikeService;
        writer = objectMapper.writerWithDefaultPrettyPrinter();
        this.graceful = graceful;
    }

    @Override
    @SuppressWarnings("BusyWait")
    public void apply() throws Exception {
        // The same filtered set is used for stopping, polling and starting, so containers that are
        // not RUNNING at this moment are left untouched throughout.
        Set<? extends NodeMetadata> toRestart = containers
                .parallelStream()
                .filter(c -> aerospikeService.getStatus(c) == NodeMetadata.Status.RUNNING)
                .collect(Collectors.toSet());
        long endTime = System.currentTimeMillis() + 10000L;
        if (graceful) {
            aerospikeService.stopAsd(toRestart);
        } else {
            aerospikeService.abortAsd(toRestart);
        }

        // A check that throws is retried after a 500 ms pause, and an interrupt during that pause
        // is rethrown unchecked; the loop exits early once no container reports asd running.
        while (endTime > System.currentTimeMillis()) {
            try {
                if (!aerospikeService.isAsdRunning(toRestart).values().contains(true)) {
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

        // Re-checked after the window, so a stop that did not finish in 10 seconds fails the fault
        // before any start is attempted.
        if (aerospikeService.isAsdRunning(toRestart).values().contains(true)) {
            throw new RuntimeException("Failed to stop containers " + toRestart);
        }


        // For example, restartDelayMillis 2000 means the stop is confirmed, then 2 s pass idle,
        // then a fresh 10 s window opens for the start.
        if (this.restartDelayMillis > 0) {
            Thread.sleep(this.restartDelayMillis);
        }

        // A fresh deadline, so a slow stop does not shorten the time allowed for startup.
        endTime = System.currentTimeMillis() + 10000L;
        aerospikeService.startAsds(toRestart);
        while (endTime > System.currentTimeMillis()) {
            try {
                if (!aerospikeService.isAsdRunning(toRestart).values().contains(false)) {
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
        if (aerospikeService.isAsdRunning(toRestart).values().contains(false)) {
            throw new RuntimeException("Failed to start containers " + toRestart);
        }
        log.info("Restarted asd on containers {}", writer.writeValueAsString(toRestart.stream().map(c -> c.getName()).collect(Collectors.toList())));
    }

    @Override
    public void undo() throws Exception {
        // nothing
    }

    @Override
    public String toString() {
        try {
            return String.format("AsdRestart(%s)", writer.writeValueAsString(containers.stream()
                    .map(c -> c.getName()).collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        }
    }
}
