/*
 * Sets out how groups of generic containers are managed: launching, listing and destroying them,
 * copying files in and out, running scripts, and driving the application through start,
 * reconfigure, stop and abort, plus status and app-id queries. Guice uses JcloudsGenericService
 * when no explicit binding is given. It extends Closeable, so whoever holds an instance should
 * close it. A group is named by a string and nodes are passed as NodeMetadata sets, and per-node
 * results come back as maps keyed by node.
 */
package com.aerospike.cirya.generic;

import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.File;
import java.util.Map;
import java.util.Set;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;

@ImplementedBy(JcloudsGenericService.class)
public interface GenericService extends Closeable {
    public void copyFile(Set<? extends NodeMetadata> nodes, File localFile, String containerPath) throws Exception;

    public void destroyContainers(String group) throws Exception;

    public void destroyAllContainers() throws Exception;

    public void destroyContainers(Set<? extends NodeMetadata> nodes) throws Exception;

    public Set<? extends NodeMetadata> getGenericContainers(boolean all) throws Exception;

    public Set<? extends NodeMetadata> getGenericContainers(String group) throws Exception;

    public Set<? extends NodeMetadata> getGenericContainers(String group, boolean all) throws Exception;

    public void getFile(NodeMetadata node, String remotePath, String localPath) throws Exception;

    void getFile(String group, String remotePath, String localPath) throws Exception;

    /**
     * Unlike most methods here, this declares no checked exception.
     */
    public NodeMetadata.Status getStatus(NodeMetadata node);

    public Set<? extends NodeMetadata> launchGenericContainers(String group, int count) throws Exception;

    public Set<? extends NodeMetadata> launchGenericContainers(String group, int count,
                                                               Map<String, Object> params) throws Exception;

    public Set<? extends NodeMetadata> startActivity(Set<? extends NodeMetadata> nodes, String clusterId,
                                                     Map<String, Object> params) throws Exception;

    /**
     * The config is passed in so the app id can be obtained for each node, and the result maps
     * each node to its id.
     */
    public Map<? extends NodeMetadata, String> appIds(Set<? extends NodeMetadata> nodes,
                                                      GenericClusterConfig config) throws Exception;

    /**
     * A given archive path is installed from before the restart.
     */
    public void reconfigure(Set<? extends NodeMetadata> nodes, boolean abort, String clusterId,
                            Map<String, Object> params, String archivePath) throws Exception;

    /**
     * This declares no checked exception, so a failure on one node must show up in its map value
     * or as an unchecked exception.
     */
    public Map<? extends NodeMetadata, Boolean> isServiceRunning(Set<? extends NodeMetadata> nodes,
                                                                 GenericClusterConfig config);

    public void stopActivity(Set<? extends NodeMetadata> nodes, String clusterId) throws Exception;

    public void abortActivity(Set<? extends NodeMetadata> nodes, String clusterId) throws Exception;

    public Map<? extends NodeMetadata, ExecResponse> runScriptOnGenericContainers(Set<? extends NodeMetadata> nodes,
                                                                                  String script,
                                                                                  boolean runAsRoot) throws Exception;

    /**
     * Runs the script on every container in the group. The runAsRoot flag is passed through for each
     * container.
     */
    public Map<? extends NodeMetadata, ExecResponse> runScriptOnAllGenericContainers(String group,
                                                                                     String script,
                                                                                     boolean runAsRoot) throws Exception;

    public GenericClusterConfig getGenericClusterConfig(String group);

    /**
     * The initialConfig has the same map shape that ContainerGenericInitialConfigProvider stores
     * for each container.
     */
    public void verifyGenericCluster(String group, Map<String, Object> initialConfig) throws Exception;

    public void resetConfigParams(Set<? extends NodeMetadata> nodes) throws Exception;
}
