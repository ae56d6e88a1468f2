/*
 * Breaks network traffic along one directed link, from a source node to a destination node, and
 * restores it on undo. Both apply and undo go through one private helper that passes the injected
 * NetworkBreaker the destination, a one-element set holding the source, and an empty second set.
 */
package com.aerospike.cirya.fault;

import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;

import javax.inject.Inject;

import lombok.Data;

import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates getters, equals and hashCode over all three fields; the explicit toString below
 * takes the place of the generated one.
 */
@Data
public class BreakLinkFault implements ClusterFault {
    private final static Logger log = LoggerFactory.getLogger(BreakLinkFault.class);

    private final NetworkBreaker networkBreaker;
    private final NodeMetadata destContainer;
    private final NodeMetadata srcContainer;

    @Inject
    public BreakLinkFault(NetworkBreaker networkBreaker, @Assisted("src") NodeMetadata srcContainer,
                          @Assisted("dest") NodeMetadata destContainer) {
        this.networkBreaker = networkBreaker;
        this.srcContainer = srcContainer;
        this.destContainer = destContainer;
    }

    @Override
    public void apply() throws Exception {
        breakOrHealLink(true);
    }

    /**
     * true selects breakLinks and false selects healLinks with identical arguments, so undo
     * reverses exactly the link that apply cut.
     */
    private void breakOrHealLink(boolean breakLink) throws Exception {
        if (breakLink) {
            log.info("Breaking link {} -> {}", srcContainer.getName(), destContainer.getName());
            networkBreaker.breakLinks(destContainer, ImmutableSet.of(srcContainer), Collections.emptySet());
        } else {
            log.info("Healing link {} -> {}", srcContainer.getName(), destContainer.getName());
            networkBreaker.healLinks(destContainer, ImmutableSet.of(srcContainer), Collections.emptySet());
        }
    }

    @Override
    public void undo() throws Exception {
        breakOrHealLink(false);
    }

    @Override
    public String toString() {
        return String.format("BreakLink(%s -> %s)", srcContainer.getName(), destContainer.getName());
    }
}
