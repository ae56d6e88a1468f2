/*
 * Declares the operations used to manage asd in container nodes: launching containers, starting,
 * stopping, aborting and reconfiguring asd, querying info, status and ports, copying files,
 * running scripts, tailing logs and changing rosters. Most methods take either a set of jclouds
 * NodeMetadata or a cluster name, and the results that cover several nodes come back as maps keyed
 * by node. Because it is Closeable, callers close the service when they are done, and isClosed
 * reports whether that has happened.
 */
package com.aerospike.cirya.aerospike;

import com.aerospike.cirya.aerospike.conf.ConfigProvider;
import com.aerospike.client.AerospikeClient;
import com.aerospike.client.policy.ClientPolicy;
import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

/**
 * Guice uses JcloudsAerospikeService as the just-in-time binding when no module binds this
 * interface explicitly.
 */
@ImplementedBy(JcloudsAerospikeService.class)
public interface AerospikeService extends Closeable {
    void stopAsd(Set<? extends NodeMetadata> nodes) throws Exception;

    void abortAsd(Set<? extends NodeMetadata> nodes) throws Exception;

    /**
     * Takes an initial config map for the nodes; the overload below takes only nodes that already
     * exist. Both return a node set.
     */
    Set<? extends NodeMetadata> startAsds(Set<? extends NodeMetadata> nodes, Map<String, Object> initialConfig) throws Exception;

    Set<? extends NodeMetadata> startAsds(Set<? extends NodeMetadata> existingNodes) throws Exception;

    Set<NodeMetadata> getAsdPrincipal(String aerospikeCluster) throws Exception;

    /**
     * The conf template and provider choose how each node's config is rendered; abort chooses
     * whether asd is aborted rather than stopped first.
     */
    void reConfigStartAsds(Set<? extends NodeMetadata> nodes, String aerospikeClusterName, boolean abort,
                           String aerospikeConfTemplateName, ConfigProvider initialConfigProvider, Map<String, Object> params,
                           String archivePath) throws Exception;

    Map<? extends NodeMetadata, Boolean> isAsdRunning(Set<? extends NodeMetadata> nodes);

    AerospikeClient getAerospikeClient(Set<? extends NodeMetadata> nmds, ClientPolicy clientPolicy) throws Exception;

    AerospikeClient getAerospikeClient(String aerospikeCluster, ClientPolicy clientPolicy) throws Exception;

    void copyGivenAerospikeServer(Set<? extends NodeMetadata> set, String aerospikeiniturl) throws Exception;

    void destroyAerospikeContainers(Set<? extends NodeMetadata> set) throws Exception;

    void destroyAllAerospikeContainers();

    void destroyAerospikeCluster(String aerospikeCluster) throws Exception;

    void copyFile(Set<? extends NodeMetadata> set, File file, String dst) throws Exception;

    /**
     * Runs on the given nodes, while runScriptOnAllAerospike below takes a cluster name; runAsRoot
     * picks the privilege level.
     */
    Map<? extends NodeMetadata, ExecResponse> runScriptOnAerospike(Set<? extends NodeMetadata> nmds, String cmd, boolean runAsRoot) throws Exception;

    void verifyAerospikeCluster(String aerospikeCluster) throws Exception;

    void verifyAerospikeCluster(String aerospikeCluster, String aerospikeConfTemplate, ConfigProvider configProvider,
                                Map<String, Object> prop) throws Exception;

    /**
     * The raw forms map each command to one string per node, while the non-raw forms below map
     * each command to a map of key-value strings. The timeout is given in milliseconds.
     */
    Map<NodeMetadata, Map<String, String>> getAsInfoRawOptimistic(Set<? extends NodeMetadata> nmds, int timeoutMillis, String... cmds) throws Exception;

    Map<NodeMetadata, Map<String, String>> getAsInfoRaw(Set<? extends NodeMetadata> nmds, int timeoutMillis, String... cmds) throws Exception;

    Map<NodeMetadata, Map<String, Map<String, String>>> getAsInfoOptimistic(Set<? extends NodeMetadata> nmds, int timeoutMillis, String... cmds) throws Exception;

    Map<NodeMetadata, Map<String, Map<String, String>>> getAsInfo(Set<? extends NodeMetadata> nmds, int timeoutMillis, String... cmds) throws Exception;

    /**
     * The set form returns a status per node, and the overload below returns a single node's
     * status.
     */
    Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> nodes);

    NodeMetadata.Status getStatus(NodeMetadata node);

    Map<? extends NodeMetadata, ExecResponse> runScriptOnAllAerospike(String aerospikeCluster, String cmd, boolean runAsRoot) throws Exception;

    /**
     * Returns Docker port bindings grouped by node, whereas getClientPorts returns one flat list
     * for the whole set.
     */
    Map<? extends NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> nmds);

    List<Port> getClientPorts(Set<? extends NodeMetadata> nmds);

    Map<? extends NodeMetadata, String> aerospikeIds(Set<? extends NodeMetadata> nmds, AerospikeClusterConfig aerospikeClusterConfig) throws Exception;

    boolean isAerospikeNode(NodeMetadata nmd);

    boolean isClosed();

    Set<? extends NodeMetadata> launchAerospikeContainers(String aerospikeCluster, int numberOfAerospikeNodes) throws Exception;

    /**
     * Like the two-argument form, but it also takes a conf template, a config provider and extra
     * params, matching the shape of the longer verifyAerospikeCluster overload.
     */
    Set<? extends NodeMetadata> launchAerospikeContainers(String aerospikeCluster, int numberOfAerospikeNodes,
                                                          String aerospikeConfTemplate, ConfigProvider configProvider,
                                                          Map<String, Object> additionalParams) throws Exception;

    Set<? extends NodeMetadata> getAerospikeContainers(String aerospikeCluster) throws Exception;

    /**
     * When includePaused is true, paused containers are returned as well.
     */
    Set<? extends NodeMetadata> getAerospikeContainers(String aerospikeCluster, boolean includePaused) throws Exception;

    Set<? extends NodeMetadata> getAerospikeContainers() throws Exception;

    Set<? extends NodeMetadata> getAerospikeContainers(boolean includePaused) throws Exception;

    /**
     * The file is taken from one node here, or by cluster name in the overload below.
     */
    void getFile(NodeMetadata nmd, String containerPath, String localPath) throws Exception;

    void getFile(String aerospikeCluster, String containerPath, String localPath) throws Exception;

    /**
     * Each roster call takes a namespace and a node set and returns the result as a string.
     */
    String rosterAdd(String aerospikeCluster, String namespace, Set<? extends NodeMetadata> nmds) throws Exception;

    String rosterSet(String aerospikeCluster, String namespace, Set<? extends NodeMetadata> nmds) throws Exception;

    String rosterRemove(String aerospikeCluster, String namespace, Set<? extends NodeMetadata> nmds) throws Exception;

    Map<? extends NodeMetadata, String> tailLogs(Set<? extends NodeMetadata> nmds, String source, int numberOfLines) throws Exception;

    void resetConfigParams(Set<? extends NodeMetadata> nmds) throws Exception;

    /**
     * Unlike most methods here, this one declares no checked exception.
     */
    void setDynamicConfig(NodeMetadata nmd, String configContext, Map<String, String> configCommands);

}
