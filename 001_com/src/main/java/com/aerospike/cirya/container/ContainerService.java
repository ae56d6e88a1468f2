package com.aerospike.cirya.container;

import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

/**
 * An interface for a service that manages multiple containers configured with the same settings.
 * 
 */
@ImplementedBy(JcloudsContainerService.class)
public interface ContainerService extends Closeable {
    /**
     * Checks to ensure that all containers in the pool are configured correctly.
     * 
     * @throws Exception
     */
    public void checkFixContainerSetup() throws Exception;

    /**
     * Copies a file to the specified node.
     * 
     * @param nodes
     * @param file
     * @param destPath
     * @param asRoot
     */
    public void copyFile(Set<? extends NodeMetadata> nodes, File file, String destPath, boolean asRoot)
            throws Exception;

    /**
     * Copies a file to the specified cluster.
     * 
     * @param cluster
     * @param file
     * @param destPath
     * @param asRoot
     */
    public void copyFileToCluster(String cluster, File file, String destPath, boolean asRoot);

    /**
     * Copies a dir to the specified node.
     * 
     * @param sourceDirectory
     * @param destFolder
     * @throws Exception
     */
    public void copyDir(Set<? extends NodeMetadata> nodes, File sourceDirectory, String destFolder, boolean asRoot)
            throws Exception;

    /**
     * Copies a dir to the specified cluster.
     * 
     * @param cluster
     * @param sourceDirectory
     * @param destFolder
     * @param asRoot
     * @throws Exception
     */
    public void copyDirToCluster(String cluster, File sourceDirectory, String destFolder, boolean asRoot)
            throws Exception;

    /**
     * Copies a file (represented by an InputStream) to the specified node.
     * 
     * @param nodes
     * @param content
     * @param destPath
     * @param asRoot
     */
    public void copyContent(Set<? extends NodeMetadata> nodes, Provider<InputStream> content, String destPath,
            boolean asRoot) throws Exception;

    /**
     * Copies a file (represented by an InputStream) to the specified cluster.
     * 
     * @param cluster
     * @param content
     * @param destPath
     * @param asRoot
     */
    public void copyContentToCluster(String cluster, Provider<InputStream> content, String destPath, boolean asRoot);

    /**
     * Destroys the specified nodes.
     * 
     * @param toDestroy
     * @throws Exception
     */
    public void destroyContainers(Set<? extends NodeMetadata> toDestroy) throws Exception;

    /**
     * Destroys nodes in the specified cluster.
     * 
     * @param cluster
     * @throws Exception
     */
    public void destroyContainers(String cluster) throws Exception;

    /**
     * Gets the number of nodes in all clusters managed by this service.
     * 
     * @return
     * @throws Exception
     */
    public int getContainerCount() throws Exception;

    /**
     * Gets the number of nodes in the specified cluster.
     * 
     * @param cluster
     * @return
     * @throws Exception
     */
    public int getContainerCountInCluster(String cluster) throws Exception;

    /**
     * Returns all active nodes in all clusters managed by this service.
     * 
     * @return
     * @throws Exception
     */
    public Set<? extends NodeMetadata> getContainers() throws Exception;

    /**
     * Returns all nodes in all clusters managed by this service.
     * 
     * @param includeStopped
     * @return
     * @throws Exception
     */
    public Set<? extends NodeMetadata> getContainers(boolean includeStopped) throws Exception;

    /**
     * Returns all active nodes in the specified cluster.
     * 
     * @param cluster
     * @return
     * @throws Exception
     */
    public Set<? extends NodeMetadata> getContainersInCluster(String cluster) throws Exception;

    /**
     * Returns all nodes in the specified cluster.
     * 
     * @param cluster
     * @param includeStopped
     * @return
     * @throws Exception
     */
    public Set<? extends NodeMetadata> getContainersInCluster(String cluster, boolean includeStopped) throws Exception;

    /**
     * Gets the node with the specified node ID.
     * 
     * @param nodeId
     * @return
     * @throws Exception
     */
    public NodeMetadata getContainerWithId(String nodeId) throws Exception;

    /**
     * Returns all nodes with the specified node ID across all clusters managed by this service.
     * 
     * @param nodeIds
     * @return
     * @throws Exception
     */
    public Map<String, NodeMetadata> getContainerWithIds(Set<String> nodeIds) throws Exception;

    /**
     * Returns all nodes with the specified node IDs from the specified cluster.
     * 
     * @param cluster
     * @param nodeIds
     * @return
     * @throws Exception
     */
    public Map<String, NodeMetadata> getContainerWithIdsForCluster(String cluster, Set<String> nodeIds)
            throws Exception;

    /**
     * Copy a path from the node to the ci service.
     * 
     * @param container
     * @param srcPath
     * @param destPath
     * @throws Exception
     */
    void getFile(NodeMetadata container, String srcPath, String destPath) throws Exception;

    /**
     * Get the content of a path from the node
     * 
     * @param container
     * @param srcPath
     * @throws Exception
     */
    void getContent(NodeMetadata container, String srcPath, OutputStream out) throws Exception;

    /**
     * Gets the paths specified by the source from the specified nodes.
     * 
     * @param containers
     * @param srcPath
     * @param destPath
     * @throws Exception
     */
    public void getFile(Set<? extends NodeMetadata> containers, String srcPath, String destPath) throws Exception;

    /**
     * Gets the image name of the container corresponding to the specified node.
     * 
     * @param node
     * @return
     */
    public String getImageName(NodeMetadata node);

    /**
     * Returns the complete mapping of ports for the specified node.
     * 
     * @param node
     * @return
     */
    public List<Port> getPortBindings(NodeMetadata node);

    /**
     * Returns the complete mapping of ports for the specified nodes.
     * 
     * @param containers
     * @return
     */
    public Map<NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> containers);

    /**
     * Returns the start time for the specified node.
     * 
     * @param node
     * @return
     */
    public LocalDateTime getStartTime(NodeMetadata node);

    /**
     * Gets the status of the specified node.
     * 
     * @param node
     * @return
     */
    public NodeMetadata.Status getStatus(NodeMetadata node);

    /**
     * Gets the status of the specified nodes.
     * 
     * @param containers
     * @return
     */
    public Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers);

    /**
     * Launches nodes in the specified cluster.
     * 
     * @param clusterName
     * @param count
     *            - number of nodes to launch
     * @param imageName
     *            - the image or pool of images to select from
     * @param tags
     *            - tags to apply to nodes
     * @param customOptions
     *            - extra custom options specific to container service type
     * @throws Exception
     */
    public Set<? extends NodeMetadata> launchContainers(String clusterName, int count, String imageName,
            Map<String, String> tags, Map<String, Object> customOptions) throws Exception;

    /**
     * Pauses the processes of the specified nodes.
     * 
     * @param containers
     * @throws Exception
     */
    public void pauseContainers(Set<? extends NodeMetadata> containers) throws Exception;

    /**
     * Runs a script on the specified nodes.
     * 
     * @param nodes
     * @param command
     * @param asRoot
     * @return
     * @throws Exception
     */
    public Map<? extends NodeMetadata, ExecResponse> runScript(Set<? extends NodeMetadata> nodes, String command,
            boolean asRoot) throws Exception;

    /**
     * Runs a script on the specified cluster.
     * 
     * @param cluster
     * @param command
     * @param asRoot
     * @return
     * @throws Exception
     */
    public Map<? extends NodeMetadata, ExecResponse> runScriptOnCluster(String cluster, String command, boolean asRoot)
            throws Exception;

    /**
     * Unpauses the paused processes of the specified nodes.
     * 
     * @param containers
     * @throws Exception
     */
    public void unpauseContainers(Set<? extends NodeMetadata> containers) throws Exception;

    /**
     * Unpauses the paused processes of the specified node(s).
     * 
     * @param containers
     */
    public void unpauseSuspended(Set<? extends NodeMetadata> containers);

    /**
     * Lists all of the cached images managed by this service.
     * 
     * @return
     * @throws Exception
     */
    public Set<? extends Image> listImages(String pool) throws Exception;

    /**
     * Registers the images managed by this service.
     * 
     * @param configGroup
     * @param name
     * @param dockerFile
     * @param dockerFolder
     * @throws Exception
     */
    public void registerImage(String configGroup, String name, File dockerFile, File dockerFolder) throws Exception;

    /**
     * Remove all unused images from the container setup
     * 
     * @param configGroups
     * @throws Exception
     */
    public void registerImages(Set<String> configGroups) throws Exception;

    /**
     * Takes no set of images to keep, unlike registerImages(Set), so which images stay is decided
     * by the implementation alone.
     */
    public void registerImages() throws Exception;

    /**
     * Same as the four-argument registerImage plus an explicit registry; the shorter form leaves
     * the registry choice to the implementation.
     */
    public void registerImage(final String configGroup, String name, File dockerFile, File dockerFolder, String registry)
            throws Exception;

    /**
     * Returns a String-to-String map for the given node.
     */
    public Map<String, String> getLabels(NodeMetadata node);

    /**
     * The test behind isRaw for a node is left to the implementation.
     */
    public boolean isRaw(NodeMetadata node);

    /**
     * Looked up per pool, not per cluster or per node.
     */
    public String getContainerServiceEndpoint(String configGroup);

    /**
     * Each group carries the image, network name and subnet that implementations use when setting
     * up containers.
     */
    public Map<String, ContainerConfigGroup> getConfigGroups();

    /**
     * Reports whether close(), inherited from Closeable, has been called on this service.
     */
    public boolean isClosed();
}
