/*
 * Describes a clock-skew fault over a set of nodes, with a skew amount and an interval in seconds,
 * and delegates applying and removing it to the injected ClockSkewInducer, which receives this
 * fault object itself.
 */
package com.aerospike.cirya.fault;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.NodeMetadata;

@Data
@EqualsAndHashCode(exclude = "containers")
public class ClockSkewFault implements ClusterFault {
    private final Set<String> containerIds;
    private final Set<? extends NodeMetadata> containers;
    private final int skewIntervalSeconds;
    private final int skewSeconds;
    private final ClockSkewInducer skewInducer;
    private final long randomId;

    @Inject
    public ClockSkewFault(ClockSkewInducer skewInducer, @Assisted("skewSeconds") int skewSeconds,
                          @Assisted("skewIntervalSeconds") int skewIntervalSeconds,
                          @Assisted("containers") Set<? extends NodeMetadata> containers) {
        this.skewInducer = skewInducer;
        this.skewSeconds = skewSeconds;
        this.skewIntervalSeconds = skewIntervalSeconds;
        this.containers = containers;
        // The ids go into a new set collected here, separate from the set passed in.
        containerIds = containers.stream().map(c -> c.getId()).collect(Collectors.toSet());
        randomId = UUID.randomUUID().getMostSignificantBits();
    }


    @Override
    public void apply() throws Exception {
        skewInducer.applyFault(this);
    }

    @Override
    public String toString() {
        // Node names are joined with commas in the set's iteration order.
        return String.format("ClockSkew skew:%ds skew-interval:%ds containers:%s", skewSeconds, skewIntervalSeconds,
                StringUtils.join(containers.stream().map(c -> c.getName()).collect(Collectors.toList()), ","));
    }

    @Override
    public void undo() throws Exception {
        skewInducer.undoFault(this);
    }
}
