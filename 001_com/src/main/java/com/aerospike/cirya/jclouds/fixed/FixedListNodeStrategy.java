/*
 * Lists nodes by visiting every configured host in parallel, loading its stored metadata through
 * FixedHostMetadataService and converting it with FixedHostMetadataToNodeMetadata. A host is left
 * out, without failing the listing, when it has no readable metadata or when its read, repair or
 * conversion throws. When the stored hostname differs from the config key, the file on the host is
 * rewritten with the key before conversion, so listed node ids match their config keys.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.compute.strategy.ListNodesStrategy;
import org.jclouds.location.Region;

@Singleton
public class FixedListNodeStrategy implements ListNodesStrategy {
    @Inject(optional = true)
    protected final FixedComputeEngineApi client;
    protected final Supplier<Set<String>> regions;
    protected final ListeningExecutorService userExecutor;
    private final FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata;
    private final Map<String, FixedHostConfig> hostConfigs;
    private final FixedHostMetadataService metadataService;

    @Inject
    protected FixedListNodeStrategy(FixedComputeEngineApi client, @Region Supplier<Set<String>> regions,
                                    @Named("jclouds.user-threads") ListeningExecutorService userExecutor,
                                    @Named("com.aerospike.cirya.jclouds.fixed.config") Map<String, FixedHostConfig> hostConfigs,
                                    FixedHostMetadataService metadataService,
                                    FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata) {
        this.client = client;
        this.regions = Preconditions.checkNotNull(regions, "regions");
        this.userExecutor = Preconditions.checkNotNull(userExecutor, "userExecutor");
        this.hostConfigs = hostConfigs;
        this.metadataService = metadataService;
        this.fixedHostMetadataToNodeMetadata = fixedHostMetadataToNodeMetadata;
    }

    @Override
    public Iterable<? extends ComputeMetadata> listNodes() {
        // Passes a match-all predicate, so every host whose metadata reads and converts is listed.
        return listDetailsOnNodesMatching(NodePredicates.<NodeMetadata>all());
    }


    @Override
    public Iterable<? extends NodeMetadata> listDetailsOnNodesMatching(Predicate<? super NodeMetadata> filter) {

        // Each call contacts every configured host not in the one-minute metadata cache, whatever
        // the filter; the filter is applied only after all nodes are built.
        Set<NodeMetadata> allNodeMetadata = this.hostConfigs.entrySet().parallelStream().map(n -> {
            try {
                FixedHostMetadata hostMetadata = metadataService.getHostMetadata(n.getKey());
                if (hostMetadata == null) {
                    return null;
                }
                // For example, a file whose stored hostname is "old-name" under key "db1" is
                // written back with "db1", keeping its tags, labels, group, name and start time.
                if (!Objects.equals(hostMetadata.getHostname(), n.getKey())) {
                    // we need to update the hostname
                    FixedHostMetadata correctedHostMetadata = new FixedHostMetadata(
                            hostMetadata.getTags(),
                            hostMetadata.getLabels(),
                            hostMetadata.getGroup(),
                            hostMetadata.getName(),
                            n.getKey(),
                            hostMetadata.getStartTime());
                    // This write also refreshes the metadata cache for the key, so the next read
                    // returns the corrected copy.
                    metadataService.setHostMetadata(n.getKey(), correctedHostMetadata);
                    hostMetadata = correctedHostMetadata;
                }

                return fixedHostMetadataToNodeMetadata.apply(hostMetadata);
            } catch (Exception e) {
                // we just continue here...
            }
            // Reached after an exception; null entries are dropped by the filter below.
            return null;
        }).filter(x -> x!= null).collect(Collectors.toCollection(LinkedHashSet::new));


        // Returns an immutable copy of the nodes that pass the filter; an empty config map gives
        // an empty set.
        return ImmutableSet.copyOf(Iterables.filter(allNodeMetadata, filter));
    }

    @Override
    public Set<? extends NodeMetadata> listNodesByIds(Iterable<String> ids) {
        return null;
    }
}
