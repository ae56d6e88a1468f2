/*
 * Declares the operations for managing clusters of containers, each one described by a jclouds
 * NodeMetadata: launching, starting, stopping, aborting, destroying, moving files, running
 * scripts, reading status and registering images. Most operations can be called either with a
 * cluster id or with a set of containers. Guice binds the interface to JcloudsClusterService
 * unless some other binding is given. It extends Closeable, and isClosed reports whether close has
 * already run.
 */
package com.aerospike.cirya.cluster;

import com.aerospike.cirya.config.ClustersConfig;
import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

/**
 * Guice uses this annotation as the default binding, so injecting ClusterService yields
 * JcloudsClusterService without an explicit module binding.
 */
@ImplementedBy(JcloudsClusterService.class)
public interface ClusterService extends Closeable {
    ClustersConfig listClusters();

    void abort(Set<? extends NodeMetadata> containers) throws Exception;

    void abort(String clusterId) throws Exception;

    void start(String clusterId, Map<String, Object> startParams) throws Exception;

    void start(Set<? extends NodeMetadata> containers, Map<String, Object> startParams) throws Exception;

    void stop(String clusterId) throws Exception;

    void stop(Set<? extends NodeMetadata> containers) throws Exception;

    void copyFile(Set<? extends NodeMetadata> containers, File file, String destination) throws Exception;

    void destroyCluster(String clusterId) throws Exception;

    void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception;

    void destroyAllContainers();

    Set<? extends NodeMetadata> getContainers() throws Exception;

    /**
     * In JcloudsClusterService, includePaused is passed through to the per-cluster lookup for each
     * configured cluster.
     */
    Set<? extends NodeMetadata> getContainers(boolean includePaused) throws Exception;

    Set<? extends NodeMetadata> getContainers(String clusterId) throws Exception;

    Set<? extends NodeMetadata> getContainers(String clusterId, boolean includePaused) throws Exception;

    Map<String, NodeMetadata> getContainers(Set<String> ids) throws Exception;

    /**
     * Each pair holds a container id on the left and a cluster hint on the right. In the
     * implementation, the hint narrows the first lookup, and ids that are still missing are then
     * looked up without it.
     */
    Map<String, NodeMetadata> getContainersWitHint(Set<Pair<String, String>> idsWithClusterHint) throws Exception;

    void getFile(NodeMetadata node, String source, String destination) throws Exception;

    void getFile(String clusterId, String source, String destination) throws Exception;

    Map<? extends NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> containers);

    NodeMetadata.Status getStatus(NodeMetadata container);

    boolean isRaw(NodeMetadata container);

    String getImageName(NodeMetadata container);

    LocalDateTime getStartTime(NodeMetadata container);

    Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers);

    Map<? extends NodeMetadata, Boolean> isServiceRunning(Set<? extends NodeMetadata> containers);

    Map<? extends NodeMetadata, String> appIds(Set<? extends NodeMetadata> containers) throws Exception;

    boolean isClosed();

    /**
     * The implementation launches n containers using only the cluster's configured params, with no
     * overrides.
     */
    Set<? extends NodeMetadata> launch(String clusterId, int n) throws Exception;

    Set<? extends NodeMetadata> launch(String clusterId, int n, Map<String, Object> initialConfig) throws Exception;

    /**
     * In the implementation, containers that are not RUNNING get a failure response instead of
     * running the script.
     */
    Map<? extends NodeMetadata, ExecResponse> runScript(Set<? extends NodeMetadata> containers, String script, boolean runAsRoot) throws Exception;

    Map<? extends NodeMetadata, ExecResponse> runScript(String clusterId, String script, boolean runAsRoot) throws Exception;

    void verifyCluster(String clusterId, Map<String, Object> initialConfig) throws Exception;

    void registerImage(String clusterId, String name, File dockerFile, File dockerFolder) throws Exception;

    void registerConfiguredImages(Set<String> clusterIds) throws Exception;

    void registerConfiguredImages() throws Exception;

    void reconfigure(Set<? extends NodeMetadata> containers, boolean abort, Map<String, Object> initialParams) throws Exception;

    /**
     * In the implementation, a blank archivePath falls back to each cluster's configured archive
     * path.
     */
    void reinstall(Set<? extends NodeMetadata> containers, boolean abort, Map<String, Object> initialParams, String archivePath) throws Exception;

    void resetConfigParams(Set<? extends NodeMetadata> containers) throws Exception;
}
