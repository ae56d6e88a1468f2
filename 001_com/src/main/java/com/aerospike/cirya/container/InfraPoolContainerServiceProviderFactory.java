/*
 * Contract for building a provider from a config path and group type.
 */
package com.aerospike.cirya.container;

public interface InfraPoolContainerServiceProviderFactory {
    InfraPoolContainerServiceProvider create(String configFilePath, ContainerConfigGroup.ContainerGroupType type);
}
