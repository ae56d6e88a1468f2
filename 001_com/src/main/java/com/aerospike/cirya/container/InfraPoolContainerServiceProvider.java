/*
 * Chooses and builds the container service for one pool, based on the requested group type and the
 * pool's provider string. The injected configuration, JSON, template and tagging helpers are held
 * here only to hand them to the Docker-backed services. Raw groups get a RawPoolContainerService
 * that needs just the infrastructure service and the pool name. Each call to create builds a new
 * service object.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.infrastructure.InfrastructurePool;
import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.inject.name.Named;

import javax.inject.Inject;

import org.jclouds.json.internal.GsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfraPoolContainerServiceProvider {
    private static final Logger log = LoggerFactory.getLogger(InfraPoolContainerServiceProvider.class);
    private final String configFilePath;
    private final ContainerConfig containerConfig;
    private final GsonWrapper gsonWrapper;
    private final TemplateProcessor templateProcessor;
    private final InfrastructureService infrastructureService;
    private final ConfigGroupTagger configGroupTagger;

    /**
     * configFilePath comes from a binding named after the CiryaConfig field, so the injector must
     * define that named string.
     */
    @Inject
    public InfraPoolContainerServiceProvider(@Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath,
                                             ContainerConfig containerConfig,
                                             GsonWrapper gsonWrapper,
                                             TemplateProcessor templateProcessor,
                                             ConfigGroupTagger configGroupTagger,
                                             InfrastructureService infrastructureService) {
        this.configFilePath = configFilePath;
        this.containerConfig = containerConfig;
        this.gsonWrapper = gsonWrapper;
        this.templateProcessor = templateProcessor;
        this.infrastructureService = infrastructureService;
        this.configGroupTagger = configGroupTagger;
    }

    /**
     * The pool is looked up first because the provider string decides both the allowed types and
     * which Docker service to use.
     */
    public InfraPoolContainerService create(String poolName, ContainerConfigGroup.ContainerGroupType type, ContainerPoolConfig poolConfig) {
        InfrastructurePool pool = infrastructureService.getPool(poolName);
        switch (type) {
            case RAW:
                // Raw nodes are rejected on a standalone Docker pool, so a RAW group needs any
                // other provider.
                if ("docker-standalone".equals(pool.getProvider())) {
                    throw new RuntimeException("Raw nodes cannot be launched over docker!");
                }
                return new RawPoolContainerService(infrastructureService, poolName);
            case CONTAINER:
                // Only the exact string "docker-standalone" selects the standalone service; any
                // other provider, null included, falls to the swarm service.
                if ("docker-standalone".equals(pool.getProvider())) {
                    return new DockerPoolContainerService(configFilePath, containerConfig, gsonWrapper, templateProcessor,
                            infrastructureService, configGroupTagger, poolName, poolConfig);
                } else {
                    return new DockerSwarmPoolContainerService(configFilePath, containerConfig, gsonWrapper, templateProcessor,
                            infrastructureService, configGroupTagger, poolName, poolConfig);
                }
            // Reached only if the enum gains a value not handled above; a null type would already
            // throw NullPointerException at the switch.
            default:
                throw new RuntimeException("Unknown container group type " + type);
        }
    }
}
