/*
 * Declares the operations a pool-backed container service offers: launch and destroy containers,
 * count and list them by group, read their status, start time and labels, pause and unpause them,
 * and list or register images. Implementations are chosen per pool by
 * InfraPoolContainerServiceProvider, and callers deal only with jclouds NodeMetadata values.
 * Extending Closeable lets a service be used in try-with-resources; what close releases is up to
 * each implementation.
 */
package com.aerospike.cirya.container;

import java.io.Closeable;
import java.io.File;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;

/**
 * Closeable, so each holder of a service should close it once done with it.
 */
public interface InfraPoolContainerService extends Closeable {
    void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception;

    int getContainerCount() throws Exception;

    int getContainerCountInGroup(String group) throws Exception;

    Set<? extends NodeMetadata> getContainers() throws Exception;

    /**
     * The includePaused flag asks whether suspended containers count; the overloads without it
     * leave that choice to the implementation.
     */
    Set<? extends NodeMetadata> getContainers(boolean includePaused) throws Exception;

    Set<? extends NodeMetadata> getContainersInGroup(String group) throws Exception;

    Set<? extends NodeMetadata> getContainersInGroup(String group, boolean includePaused) throws Exception;

    NodeMetadata getContainerWithId(String containerId) throws Exception;

    /**
     * Takes a set of identifiers and answers with a map keyed by those identifiers.
     */
    Map<String, NodeMetadata> getContainerWithIds(Set<String> containers) throws Exception;

    LocalDateTime getStartTime(NodeMetadata container);

    NodeMetadata.Status getStatus(NodeMetadata container);

    Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers) throws Exception;

    /**
     * group names the container group, configGroup selects container configuration, and tags,
     * labels and env are passed to what is launched.
     */
    Set<? extends NodeMetadata> launchContainers(String group,
                                                 int count,
                                                 String configGroup,
                                                 Set<String> tags,
                                                 Map<String, String> labels,
                                                 Map<String, Object> env) throws Exception;

    void pauseContainers(Set<? extends NodeMetadata> nodes) throws Exception;

    void unpauseContainers(Set<? extends NodeMetadata> nodes) throws Exception;

    void unpauseSuspended(Set<? extends NodeMetadata> containers);

    Set<? extends Image> listImages() throws Exception;

    void registerImage(String name, File dockerFile, File dockerFolder) throws Exception;

    void registerImage(String name, File dockerFile, File dockerFolder, String registry) throws Exception;

    Map<String, String> getLabels(NodeMetadata container);

    String getContainerServiceEndpoint();

    void checkFixContainerSetup() throws Exception;
}
