/*
 * A variant of the asd stop fault that passes graceful=false, so apply() calls abortAsd instead of
 * stopAsd on running containers; undo still starts asd as the parent does.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.aerospike.AerospikeService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;

public class AsdAbortFault extends AsdStopFault {
    // Non-graceful stop
    @Inject
    public AsdAbortFault(ObjectMapper objectMapper, AerospikeService aerospikeService, @Assisted Set<? extends NodeMetadata> containers) {
        super(objectMapper, aerospikeService, containers, false);
    }
}
