package com.aerospike.cirya.infrastructure;

import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.File;
import java.util.Map;
import java.util.Set;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;

/**
 * Guice falls back to JcloudsInfrastructureService when no explicit binding exists for this
 * interface. Being Closeable, callers must close the service to release its provider resources.
 */
@ImplementedBy(JcloudsInfrastructureService.class)
public interface InfrastructureService extends Closeable {

    /**
     * Returns the default pool to use. Used only if the user did not specify a pool name.
     * Can be null.
     *
     * @return The pool name.
     */
    String getDefaultPool();

    /**
     * Returns the set of the names of all defined infrastructure pools.
     *
     * @return The set of pool names.
     */
    Set<String> getPools();

    /**
     * Returns the details of the provided pool.
     *
     * @param poolName The name of the pool.
     * @return The pool object.
     */
    InfrastructurePool getPool(String poolName);

    /**
     * Creates infrastructure if needed and fixes the network. For example if security groups do not exist
     * creates them.
     */
    void checkFixInfrastructureSetup() throws Exception;

    /**
     * Copies a file through the specified nodes from localFile to remoteFile.
     *
     * @param nodes       The set of nodes to perform the copy.
     * @param localFile   The local file to copy.
     * @param remoteFile  The remote path on the remote nodes where the file is to be copied.
     * @param useRsync    If rsync can be used if the remote node is accessible with ssh as root.
     * @throws Exception
     */
    void copyFile(Set<? extends NodeMetadata> nodes, File localFile, String remoteFile, boolean useRsync) throws Exception;

    /**
     * Copies a directory through the specified nodes from localDir to remoteDir. The copy is done
     * recursively, including any subdirectories.
     *
     * @param nodes     The set of nodes to perform the copy.
     * @param localDir  The local directory to copy.
     * @param remoteDir The remote path on the remote nodes where the file is to be copied.
     * @param useRsync  To use rsync instead if remote nodes are accessible with ssh as root.
     * @throws Exception
     */
    void copyDir(Set<? extends NodeMetadata> nodes, File localDir, String remoteDir, boolean useRsync) throws Exception;

    /**
     * Destroys the given nodes.
     *
     * @param nodes The nodes to destroy.
     * @throws Exception
     */
    void destroyNodes(Set<? extends NodeMetadata> nodes) throws Exception;

    /**
     * Returns the nodes having the provided names. If node name is not found then
     * it is not included in returned map.
     *
     * @param nodeNames The names of nodes to return.
     * @return The provided nodes.
     * @throws Exception
     */
    Map<String, ? extends NodeMetadata> getNodes(Set<String> nodeNames) throws Exception;

    /**
     * Finds number of ACTIVE nodes in specified infrastructure pool. If no pool is found or all nodes in
     * pool are destroyed then zero is returned.
     *
     * @param poolName The pool name.
     * @return Number of nodes in pool.
     * @throws Exception
     */
    int getNodeCount(String poolName) throws Exception;

    /**
     * Returns all ACTIVE nodes belonging to the provided pool.
     *
     * @param poolName The pool name.
     * @return The set of nodes.
     * @throws Exception
     */
    Set<? extends NodeMetadata> getNodesInPool(String poolName) throws Exception;

    /**
     * Creates and starts a set of nodes based on the naming configured in the pool and the
     * provided node index (nextNodeIndex). The used security groups are not modified.
     *
     * @param poolName      The pool name.
     * @param scriptTags    The script tags to apply to these nodes such that all script postinstall.tag
     *                      scripts to be applied on them.
     * @param nodeUserData  The node user data.
     * @param numberOfNodes The number of nodes to create.
     * @return The set of launched nodes.
     * @throws Exception
     */
    Set<? extends NodeMetadata> launchNodes(String poolName, Set<String> scriptTags, Map<String, String> nodeUserData, int numberOfNodes) throws Exception;

    /**
     * Runs a script on the specified pool of nodes.
     *
     * @param nodes   The nodes to run the script on. Must belong to the configured infrastructure pool,
     *                otherwise the call will fail.
     * @param script  The script to run.
     * @param useSudo If the user is not root and script needs sudo access.
     * @throws Exception
     */
    Map<? extends NodeMetadata, ExecResponse> runScript(final Set<? extends NodeMetadata> nodes, final String script, boolean useSudo) throws Exception;

    /**
     * Runs a script on the specified pool of nodes.
     *
     * @param poolName The pool name.
     * @param script   The script to run.
     * @param useSudo  If the user is not root and script needs sudo access.
     * @throws Exception
     */
    Map<? extends NodeMetadata, ExecResponse> runScript(final String poolName, final String script, boolean useSudo) throws Exception;

    /**
     * Returns infrastructure specific labels on the specified node. Can be null if not supported by the infrastructure in question.
     *
     * @param node The node.
     * @return The infrastructure specific labels.
     */
    Map<String, String> getLabels(NodeMetadata node);

    /**
     * Returns the capacity of the given pool.
     */
    int getPoolCapacity(String infrastructurePool);
}
