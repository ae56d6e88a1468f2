/*
 * Bundles the cluster map, the container config and the infrastructure config into one object, set
 * once through the constructor and exposed by getters. Lombok derives toString, equals and
 * hashCode from these three fields. The constant is the name under which the resolved config file
 * path is bound for injection.
 */
package com.aerospike.cirya.config;

import com.aerospike.cirya.container.ContainerConfig;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.aerospike.cirya.infrastructure.InfrastructureConfig;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CiryaConfig {
    public final static String CONFIG_FILE_PATH_ANNOTATION =
            "com.aerospike.cirya.config.CiryaConfig.configFilePath";
    private final Map<String, ? extends GenericClusterConfig> clusters;
    private final ContainerConfig containers;
    private final InfrastructureConfig infrastructure;

    /**
     * Starts with an empty HashMap of clusters and null containers and infrastructure.
     */
    private CiryaConfig() {
        this(new HashMap<>(), null, null);
    }

    public CiryaConfig(Map<String, ? extends GenericClusterConfig> clusters,
                       ContainerConfig containers,
                       InfrastructureConfig infrastructure) {
        this.clusters = clusters;
        this.containers = containers;
        this.infrastructure = infrastructure;
    }

    /**
     * Returns the map reference passed to the constructor; no copy is made here.
     */
    public Map<String, ? extends GenericClusterConfig> getClusters() {
        return clusters;
    }

    public ContainerConfig getContainers() {
        return containers;
    }

    public InfrastructureConfig getInfrastructure() {
        return infrastructure;
    }
}
