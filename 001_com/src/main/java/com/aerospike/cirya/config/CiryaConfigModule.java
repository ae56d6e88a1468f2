/*
 * Guice module that reads the located config file once into bytes and parses three top-level
 * sections from that shared content with the YAML ObjectMapper: infrastructure, containers and
 * clusters. It validates each section, fills in defaults and assembles the CiryaConfig singleton.
 * The providers depend on each other in a fixed order. Infrastructure comes first because
 * container groups default to the infrastructure's default pool, then containers, then clusters,
 * which default to the first container group. A parse or validation failure surfaces as a
 * RuntimeException when the binding is provisioned.
 */
package com.aerospike.cirya.config;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.container.ContainerConfig;
import com.aerospike.cirya.container.ContainerConfigGroup;
import com.aerospike.cirya.container.ContainerPoolConfig;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.aerospike.cirya.infrastructure.InfrastructureConfig;
import com.aerospike.cirya.infrastructure.InfrastructurePool;
import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.infrastructure.JcloudsInfrastructureService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.strandls.alchemy.inject.AlchemyModule;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import lombok.Data;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.predicates.validators.DnsNameValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AlchemyModule(AlchemyModule.Environment.All)
public class CiryaConfigModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(CiryaConfigModule.class);
    /**
     * Binding name for the raw file bytes, so every section provider parses the same content
     * instead of reopening the file.
     */
    private static final String CONFIG_CONTENT = "com.aerospike.cirya.config.CiryaConfigModule.configBytes";

    @Override
    protected void configure() {

    }

    /**
     * Takes ContainerConfig so that container groups are already defaulted before clusters are
     * assigned a default group. If the "clusters" key is absent, clustersNode is null and the failure is
     * wrapped in a RuntimeException.
     */
    @Inject
    @Provides
    @Singleton
    private ClustersConfig readClustersConfig(
            @Named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION) String configFilePath,
            @Named(CONFIG_CONTENT) ConfigContent configContent,
            @Named("com.aerospike.cirya.config.JsonInjectModule.yamlObjectMapper") ObjectMapper yamlObjectMapper,
            ContainerConfig containerConfig) {
        try {
            // Parses the whole document, then keeps only the "clusters" subtree. If that key is
            // absent, clustersNode is null and toString throws, which the catch below wraps.
            JsonNode node = yamlObjectMapper.readTree(configContent.content);
            JsonNode clustersNode = node.get("clusters");
            // Wraps the subtree back under a "clusters" key so it binds to ClustersConfig as a
            // whole object.
            ClustersConfig clustersConfig = yamlObjectMapper.
                    readValue("{\"clusters\":" + clustersNode.toString() + "}", ClustersConfig.class);
            return validateAndDefaultClusterConfig(clustersConfig, containerConfig);
        } catch (Exception e) {
            // Also catches the RuntimeExceptions thrown by validation, so those are logged and
            // wrapped a second time.
            log.warn("Error reading aerospike config {}", configFilePath, e);
            throw new RuntimeException(e);
        }
    }

    private ClustersConfig validateAndDefaultClusterConfig(ClustersConfig clustersConfig,
                                                           ContainerConfig containerConfig) {
        // Length bounds of 3 to 63 characters. The first invalid name aborts the whole cluster
        // section.
        DnsNameValidator validator = new DnsNameValidator(3, 63);
        clustersConfig.getClusters().keySet().forEach(clusterName -> {
            try {
                validator.validate(clusterName);
            } catch (Exception e) {
                throw new RuntimeException("Cluster name " + clusterName +
                        " invalid. Should be between 3 to 63 characters. " +
                        " Allowed characters are " +
                        " \"A\" to \"Z\", " +
                        " \"a\" to " +
                        " \"z\" " +
                        " \"0\" to \"9\" " +
                        " and " +
                        "  hyphen (\"-\")");
            }
        });
        Map<String, ? extends GenericClusterConfig> clusters = validateAndDefaultClusters(clustersConfig.getClusters(), containerConfig);
        // Rebuilds through toBuilder so only the cluster map is replaced.
        return clustersConfig.toBuilder().clusters(clusters).build();
    }

    private Map<String, ? extends GenericClusterConfig> validateAndDefaultClusters(Map<String, ? extends GenericClusterConfig> clusters,
                                                                                   ContainerConfig containerConfig) {
        // Checked up front because the default group is taken from the first entry below, which
        // would fail on an empty map.
        if (containerConfig.getGroups().isEmpty()) {
            throw new RuntimeException("Need at least on container group.");
        }
        // LinkedHashMap keeps the clusters in their original iteration order.
        Map<String, GenericClusterConfig> correctedClusters = new LinkedHashMap<>();
        // The default is the first group in the map's iteration order. validateAndDefaultGroups
        // preserves that order from the parsed groups.
        String defaultGroup = containerConfig.getGroups().entrySet().iterator().next().getKey();
        clusters.forEach((key, genericClusterConfig) -> {
            GenericClusterConfig correctedConfig;
            // A non-blank group is kept as written. Its existence among the container groups is
            // not checked here.
            if (!StringUtils.isBlank(genericClusterConfig.getGroup())) {
                //TODO make sure group name exists
                correctedConfig = genericClusterConfig;
            } else if (genericClusterConfig instanceof AerospikeClusterConfig) {
                AerospikeClusterConfig aerospikeClusterConfig = (AerospikeClusterConfig) genericClusterConfig;
                // Aerospike configs are rebuilt through their own builder so the result keeps the
                // AerospikeClusterConfig subtype.
                correctedConfig = aerospikeClusterConfig.toBuilder().group(defaultGroup).build();
            } else {
                //TODO should we default?
                correctedConfig = genericClusterConfig.toBuilder().group(defaultGroup).build();
            }
            correctedClusters.put(key, correctedConfig);
        });
        return correctedClusters;
    }

    @Provides
    @Singleton
    private CiryaConfig ciryaConfig(ClustersConfig clustersConfig, ContainerConfig containerConfig,
                                    InfrastructureConfig infrastructureConfig) {
        // Clusters come from the already-defaulted ClustersConfig, so every cluster here carries a
        // group.
        return new CiryaConfig(clustersConfig.getClusters(), containerConfig, infrastructureConfig);
    }

    @Singleton
    @Provides
    @Named(CONFIG_CONTENT)
    private ConfigContent configContent(@Named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION) String configFilePath) throws IOException {
        // The entire file is buffered in memory once; as a singleton, later readers reuse these
        // bytes.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // try-with-resources closes the file stream even if the copy fails.
        try (InputStream is = getConfigInputStream(configFilePath)) {
            IOUtils.copy(is, os);
        }
        return new ConfigContent(os.toByteArray());
    }

    private InputStream getConfigInputStream(String configFilePath) throws IOException {
        return new FileInputStream(configFilePath);
    }

    @Inject
    @Provides
    @Singleton
    private ContainerConfig readContainerConfig(@Named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION) String configFilePath,
                                                @Named(CONFIG_CONTENT) ConfigContent configContent,
                                                @Named("com.aerospike.cirya.config.JsonInjectModule.yamlObjectMapper") ObjectMapper yamlObjectMapper,
                                                InfrastructureConfig infrastructureConfig,
                                                InfrastructureService infrastructureService) {
        try {
            JsonNode node = yamlObjectMapper.readTree(configContent.content);
            // A missing "containers" key gives null here, and the resulting exception is wrapped
            // by the catch.
            JsonNode containersNode = node.get("containers");
            return validateAndDefault(
                    yamlObjectMapper.readValue(containersNode.toString(), ContainerConfig.class),
                    infrastructureService);
        } catch (Exception e) {
            log.warn("Error reading container config {}", configFilePath, e);
            throw new RuntimeException(e);
        }
    }

    private ContainerConfig validateAndDefault(ContainerConfig containerConfig, InfrastructureService infrastructureService) {
        // Groups are corrected first because pool defaulting needs each group's final pool name,
        // including defaulted ones.
        Map<String, ContainerConfigGroup> correctedGroups = validateAndDefaultGroups(containerConfig.getGroups(), infrastructureService);
        return containerConfig.toBuilder()
                .groups(correctedGroups)
                .pools(validateAndDefaultPools(containerConfig.getPools(), correctedGroups, infrastructureService))
                .build();
    }

    private Map<String, ContainerConfigGroup> validateAndDefaultGroups(
            Map<String, ContainerConfigGroup> groups, InfrastructureService infrastructureService) {
        // Fetched once and applied to every group that names no pool.
        String defaultPool = infrastructureService.getDefaultPool();
        Map<String, ContainerConfigGroup> correctedGroups = new LinkedHashMap<>();
        for (Map.Entry<String, ContainerConfigGroup> entry : groups.entrySet()) {
            ContainerConfigGroup configGroupOption = entry.getValue();
            String pool = configGroupOption.getPool();
            String configGroup = entry.getKey();
            if (!StringUtils.isBlank(pool)) {
                // An explicit pool must be one the infrastructure service knows. A group naming
                // pool "gpu" that is not listed fails with "Unknown pool gpu for container group
                // ...".
                if (!infrastructureService.getPools().contains(pool)) {
                    throw new RuntimeException(String.format("Unknown pool %s for container group %s",
                            pool,
                            configGroup));
                }
                correctedGroups.put(configGroup, configGroupOption);
                continue;
            }
            ContainerConfigGroup.ContainerConfigGroupBuilder builder
                    = configGroupOption.toBuilder();
            // A null or blank pool is replaced with the default pool, leaving the other group
            // fields as they were.
            builder.pool(defaultPool);
            correctedGroups.put(configGroup, builder.build());
        }
        return correctedGroups;
    }

    private Map<String, ContainerPoolConfig> validateAndDefaultPools(Map<String, ContainerPoolConfig> pools,
                                                                     Map<String, ContainerConfigGroup> groups,
                                                                     InfrastructureService infrastructureService) {
        Map<String, ContainerPoolConfig> correctedPools = new LinkedHashMap<>();
        // Iterates groups rather than pools, so only pools referenced by some group appear in the
        // result. Unreferenced entries of the pools map are dropped.
        for (Map.Entry<String, ContainerConfigGroup> entry : groups.entrySet()) {
            ContainerConfigGroup groupOptions = entry.getValue();
            String poolName = groupOptions.getPool();
            ContainerConfigGroup.ContainerGroupType type = groupOptions.getType();
            // When several groups share a pool, the first group processed decides, including which
            // group type is used in the check below.
            if (correctedPools.containsKey(poolName)) {
                continue;
            }
            ContainerPoolConfig poolConfig = pools.get(poolName);
            if (poolConfig == null) {
                // A pool with no explicit config gets builder defaults, then goes through the same
                // worker-count check.
                poolConfig = ContainerPoolConfig.builder().build();
            }
            // A non-positive worker count falls back to infrastructure capacity. Capacity 4 sets
            // numWorkers to 4. Capacity 0 throws for a CONTAINER group, while other group types
            // keep the non-positive value.
            if (poolConfig.getNumWorkers() <= 0) {
                // try find out from infrastructure
                int poolCapacity = infrastructureService.getPoolCapacity(poolName);
                if (poolCapacity > 0) {
                    poolConfig = poolConfig.toBuilder().numWorkers(poolCapacity).build();
                } else if (type.equals(ContainerConfigGroup.ContainerGroupType.CONTAINER)) {
                    throw new RuntimeException("Required parameter numWorkers missing form container config for poolName: " +
                            poolName);
                }
            }
            correctedPools.put(poolName, poolConfig);
        }
        return correctedPools;
    }

    @Inject
    @Provides
    @Singleton
    private InfrastructureConfig readInfrastructureConfig(@Named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION) String configFilePath,
                                                          @Named(CONFIG_CONTENT) ConfigContent configContent,
                                                          @Named("com.aerospike.cirya.config.JsonInjectModule.yamlObjectMapper") ObjectMapper yamlObjectMapper) {
        try {
            JsonNode node = yamlObjectMapper.readTree(configContent.content);
            // A missing "infrastructure" key makes infrastructureNode null, and the
            // NullPointerException is rethrown below without logging.
            JsonNode infrastructureNode = node.get("infrastructure");
            InfrastructureConfig infraConfig = yamlObjectMapper.readValue(infrastructureNode.toString(), InfrastructureConfig.class);
            return validateInfraConfig(infraConfig);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Error reading aerospike infrastructure config {}", configFilePath, e);
            throw new RuntimeException(e);
        }
    }

    private InfrastructureConfig validateInfraConfig(InfrastructureConfig infraConfig) {
        // A null or empty pools map is rejected, since every container group needs a pool to
        // resolve to.
        if (infraConfig.getPools() == null ||
                infraConfig.getPools().isEmpty()) {
            throw new RuntimeException("need at least one infrastructure pool");
        }

        // A HashMap here, so the order of infrastructure pools is not preserved.
        Map<String, InfrastructurePool> correctedPools = new HashMap<>();
        for (Map.Entry<String, InfrastructurePool> entry : infraConfig.getPools().entrySet()) {
            InfrastructurePool poolConfig = entry.getValue();
            String poolName = entry.getKey();
            String provider = poolConfig.getProvider();
            String endpoint = poolConfig.getEndpoint();
            // A provider that exactly matches a supported key is kept as is, except
            // docker-standalone, which still takes the endpoint defaulting below.
            if (provider == null || !JcloudsInfrastructureService.SUPPORTED_PROVIDERS.containsKey(provider)
                    || provider.equals("docker-standalone")) {
                if (provider == null) {
                    // A missing provider is treated as "fixed" before the lookup.
                    provider = "fixed";
                }
                String correctedProvider = null;
                for (Map.Entry<String, Set<String>> supportedEntry : JcloudsInfrastructureService.SUPPORTED_PROVIDERS.entrySet()) {
                    // Matches the canonical key ignoring case, or the lowercased provider against
                    // that key's alias set. The first match in SUPPORTED_PROVIDERS iteration order
                    // wins. For example, "Docker-Standalone" becomes "docker-standalone".
                    if (provider.equalsIgnoreCase(supportedEntry.getKey()) ||
                            supportedEntry.getValue().contains(provider.toLowerCase())) {
                        correctedProvider = supportedEntry.getKey();
                        break;
                    }
                }
                if (correctedProvider == null) {
                    throw new RuntimeException("unknown provider: " + provider +
                            " for pool " + poolName +
                            ". Must be one of: " + JcloudsInfrastructureService.SUPPORTED_PROVIDERS.keySet());
                } else if (correctedProvider.equalsIgnoreCase("docker-standalone")) {
                    if (StringUtils.isBlank(endpoint)) {
                        endpoint = "http://localhost:2375";
                    } else if (!endpoint.startsWith("http://")
                            && !endpoint.startsWith("https://")) {
                        endpoint = "http://" + endpoint;
                    }
                }

                // The stored pool carries the canonical provider key, so later lookups can use
                // exact matches.
                InfrastructurePool correctedPoolConfig = poolConfig.toBuilder()
                        .provider(correctedProvider)
                        .endpoint(endpoint)
                        .build();
                correctedPools.put(poolName, correctedPoolConfig);
            } else {
                correctedPools.put(poolName, poolConfig);
            }
        }
        return infraConfig.toBuilder().pools(correctedPools).build();
    }

    @Data
    private static class ConfigContent {

        private final byte[] content;

    }
}
