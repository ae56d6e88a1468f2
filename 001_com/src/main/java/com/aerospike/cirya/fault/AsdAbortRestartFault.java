/*
 * A restart fault with a non-graceful stop phase: it passes graceful=false to the parent, so
 * apply() aborts asd with abortAsd, waits for it to stop, then starts it again after the assisted
 * restart delay.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.aerospike.AerospikeService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;

public class AsdAbortRestartFault extends AsdRestartFault {

    // Non-graceful stop
    @Inject
    public AsdAbortRestartFault(AerospikeService aerospikeService, ObjectMapper objectMapper,
                                @Assisted Set<? extends NodeMetadata> containers,
                                @Assisted int restartDelayMillis) {
        super(aerospikeService, objectMapper, containers, restartDelayMillis, false);
    }

}
