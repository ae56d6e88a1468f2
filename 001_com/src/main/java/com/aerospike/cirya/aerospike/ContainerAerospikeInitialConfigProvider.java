/*
 * Stores each container node's initial config as JSON in a file inside the container and caches
 * the parsed map per container id for up to an hour. On a cache miss, get makes sure the file
 * exists and is world-readable, then reads and parses it. set serializes the map, copies it into
 * the container and replaces the cache entry. A second cache remembers for 30 minutes which
 * containers have already had the file touched, so the touch script does not run on every load.
 */
package com.aerospike.cirya.aerospike;

import com.aerospike.cirya.container.ContainerService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.jclouds.compute.domain.NodeMetadata;

@Singleton
public class ContainerAerospikeInitialConfigProvider {
    private final ContainerService containerService;
    private final ObjectMapper mapper;
    private final String AEROSPIKE_CONFIG_PARAMS_PATH = "/.aerospike-conf-params.json";
    private final ObjectWriter writer;
    /**
     * Holds up to 1000 ids. After expiry or eviction the next load reruns touch, which creates the
     * file only when it is absent and leaves existing content as it is.
     */
    private final Cache<String, Boolean> filesTouchedHostname = CacheBuilder.newBuilder()
            .maximumSize(1000).expireAfterWrite(30, TimeUnit.MINUTES).build();
    /**
     * With soft values, entries may also be dropped under memory pressure; they are then reloaded
     * from the container file.
     */
    private final LoadingCache<ConfigCacheKey, Map<String, Object>> configCache = CacheBuilder.newBuilder()
            .softValues().expireAfterWrite(1, TimeUnit.HOURS).build(new CacheLoader<ConfigCacheKey, Map<String, Object>>() {
                @Override
                public final Map<String, Object> load(ConfigCacheKey cacheKey) throws Exception {
                    Map<String, Object> result = new HashMap<>();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Boolean touched = filesTouchedHostname.getIfPresent(cacheKey.nmd.getId());
                    if (touched == null || !touched) {
                        // touch creates the file empty when it is absent, and chmod a+r makes it
                        // readable by all users.
                        containerService.runScript(ImmutableSet.of(cacheKey.nmd),
                                String.format("touch %s; chmod a+r %s",
                                        AEROSPIKE_CONFIG_PARAMS_PATH, AEROSPIKE_CONFIG_PARAMS_PATH), true);
                        // The mark is set only after runScript returns, so a throwing script
                        // leaves the node unmarked and the next load tries again.
                        filesTouchedHostname.put(cacheKey.nmd.getId(), true);
                    }

                    containerService.getContent(cacheKey.nmd, AEROSPIKE_CONFIG_PARAMS_PATH, out);
                    // An empty file gives an empty map. A missing file, a parse error or a
                    // failed script is thrown, so nothing is cached for the node.
                    if (out.size() > 0) {
                        // The file's top-level JSON must be an object; an array or scalar fails
                        // here and the exception propagates.
                        result.putAll(mapper.readValue(out.toByteArray(), Map.class));
                    }

                    return result;
                }
            });

    @Inject
    public ContainerAerospikeInitialConfigProvider(ContainerService containerService, ObjectMapper mapper) {
        this.containerService = containerService;
        this.mapper = mapper;
        // With FAIL_ON_EMPTY_BEANS disabled, a value that is a bean with no properties is written
        // as {} instead of failing serialization.
        this.writer = this.mapper.writer().without(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    public Map<String, Object> get(NodeMetadata nmd) {
        // Returns a fresh copy so callers can change it without touching the cached map.
        // getUnchecked rethrows a loader failure unchecked, and a different NodeMetadata object
        // with the same id hits the same entry.
        return new HashMap<>(configCache.getUnchecked(new ConfigCacheKey(nmd.getId(), nmd)));
    }

    /**
     * The map itself is cached, not a copy. The cache is updated after the copy, so if the copy
     * throws, cache and file both keep the old value.
     */
    public void set(NodeMetadata nmd, Map<String, Object> initialConfig) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serialized once up front; each call of the provider below returns a new stream that
        // starts at the beginning of the same bytes.
        writer.writeValue(out, initialConfig);

        containerService.copyContent(ImmutableSet.of(nmd), new Provider<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(out.toByteArray());
            }
        }, AEROSPIKE_CONFIG_PARAMS_PATH, true);
        configCache.put(new ConfigCacheKey(nmd.getId(), nmd), initialConfig);
    }

    // Keys compare by container id only; nmd is carried along for loading.
    @EqualsAndHashCode(of = "containerId")
    @AllArgsConstructor
    @lombok.Builder
    private static class ConfigCacheKey {
        /**
         * Both places that build a key set this field from nmd.getId().
         */
        private final String containerId;
        private final NodeMetadata nmd;
    }
}
