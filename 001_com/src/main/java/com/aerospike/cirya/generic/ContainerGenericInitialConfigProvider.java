/*
 * Keeps a map of initial config parameters for each container in a JSON file at a fixed path
 * inside that container, with an in-memory cache in front of it. get goes through a loading cache.
 * On a miss, the loader first makes sure the file exists and is readable, then reads it through
 * ContainerService and parses it as a JSON object. set serializes the map, copies it to the same
 * path and then puts it into the cache. Both caches are keyed by container id, so a later
 * NodeMetadata for the same container hits the same entries.
 */
package com.aerospike.cirya.generic;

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
import lombok.Builder;
import lombok.EqualsAndHashCode;

import org.jclouds.compute.domain.NodeMetadata;

@Singleton
public class ContainerGenericInitialConfigProvider {
    private final ContainerService containerService;
    private final ObjectMapper mapper;

    /**
     * The touch/chmod script, the read in the loader and the write in set all use this one path,
     * so they must stay in step.
     */
    private final String GENERIC_CONFIG_PARAMS_PATH = "/.generic-conf-params.json";

    /**
     * FAIL_ON_EMPTY_BEANS is turned off so that a param value with no serializable properties is
     * written as an empty object instead of making set throw.
     */
    private final ObjectWriter writer;

    /**
     * Holds the container ids whose file was already touched, so the script runs at most once per
     * id while the entry lives. It keeps at most 1000 ids for 30 minutes. After that, the next
     * load runs touch again, which keeps any existing content.
     */
    private final Cache<String, Boolean> filesTouchedHostname = CacheBuilder.newBuilder().maximumSize(1000)
                                                                            .expireAfterWrite(30, TimeUnit.MINUTES)
                                                                            .build();

    /**
     * The soft values may be dropped under memory pressure, and every entry expires after an hour;
     * either way the next get reloads from the container file.
     */
    private final LoadingCache<ConfigCacheKey, Map<String, Object>> configCache = CacheBuilder.newBuilder()
                                                                                              .softValues()
                                                                                              .expireAfterWrite(1, TimeUnit.HOURS)
                                                                                              .build(new CacheLoader<ConfigCacheKey, Map<String, Object>>() {
        @Override
        public final Map<String, Object> load(ConfigCacheKey cacheKey) throws Exception {
            Map<String, Object> result = new HashMap<>();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Boolean touched = filesTouchedHostname.getIfPresent(cacheKey.nmd.getId());

            if (touched == null || !touched) {
                // touch creates the file if it is missing, so the getContent call below has
                // something to read, and chmod makes it readable by every user.
                containerService.runScript(ImmutableSet.of(cacheKey.nmd), String.format("touch %s; chmod a+r %s",
                        GENERIC_CONFIG_PARAMS_PATH, GENERIC_CONFIG_PARAMS_PATH), true);
                // The id is recorded only after runScript returns, so a failed script is retried
                // on the next load.
                filesTouchedHostname.put(cacheKey.nmd.getId(), true);
            }

            containerService.getContent(cacheKey.nmd, GENERIC_CONFIG_PARAMS_PATH, out);

            // An empty file gives an empty map. Malformed JSON or a failed read is thrown, so
            // no empty map is cached in place of the stored params.
            if (out.size() > 0) {
                // The top-level JSON must be an object, because it is read as a raw Map.
                result.putAll(mapper.readValue(out.toByteArray(), Map.class));
            }
            return result;
        }
    });

    @Inject
    public ContainerGenericInitialConfigProvider(ContainerService containerService,
                                                 ObjectMapper mapper) {
        this.containerService = containerService;
        this.mapper = mapper;
        writer = this.mapper.writer().without(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    public Map<String, Object> get(NodeMetadata nmd) {
        // getUnchecked wraps any loader failure, such as a failed read or bad JSON, in an
        // unchecked exception.
        return configCache.getUnchecked(new ConfigCacheKey(nmd.getId(), nmd));
    }

    public void set(NodeMetadata nmd, final Map<String, Object> initialConfig) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeValue(out, initialConfig);

        // The Provider builds a new stream over the same bytes on each call, so copyContent can
        // call get more than once.
        containerService.copyContent(ImmutableSet.of(nmd), new Provider<InputStream>() {

            @Override
            public InputStream get() {
                return new ByteArrayInputStream(out.toByteArray());
            }
        }, GENERIC_CONFIG_PARAMS_PATH, true);
        // The cache is updated once the file is written, so a failed write leaves both unchanged.
        configCache.put(new ConfigCacheKey(nmd.getId(), nmd), initialConfig);
    }

    // keys compare by container id only
    @EqualsAndHashCode(of = "containerId")
    @AllArgsConstructor
    @Builder
    private static class ConfigCacheKey {
        /**
         * This is the only field used for equality.
         */
        private final String containerId;
        /**
         * This is carried so the loader can reach the container, and it plays no part in equality.
         */
        private final NodeMetadata nmd;
    }
}
