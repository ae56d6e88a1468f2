/*
 * Sends each cluster operation to AerospikeService or GenericService according to the type of that
 * cluster's configuration, and sends plain container queries straight to ContainerService.
 * Operations on a set of containers first group them by their jclouds group, which serves as the
 * cluster id. Each group's config is then looked up in ClustersConfig, and a group with no config
 * raises RuntimeException. Operations given a cluster id first resolve its containers and then
 * reuse the set-based form. close shuts all three delegate services once, and isClosed reads that
 * flag under the same lock.
 */
package com.aerospike.cirya.cluster;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.aerospike.AerospikeService;
import com.aerospike.cirya.aerospike.ChainedConfigProvider;
import com.aerospike.cirya.aerospike.conf.HbConfigProvider;
import com.aerospike.cirya.aerospike.conf.ServiceConfigProvider;
import com.aerospike.cirya.aerospike.conf.TlsConfigProvider;
import com.aerospike.cirya.aerospike.conf.XdrConfigProvider;
import com.aerospike.cirya.config.ClustersConfig;
import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.aerospike.cirya.generic.GenericService;
import com.google.inject.Singleton;

import java.io.Closeable;
import java.io.File;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

import static com.aerospike.cirya.cluster.JcloudsClusterService.ClusterType.AEROSPIKE_CLUSTER;
import static com.aerospike.cirya.cluster.JcloudsClusterService.ClusterType.GENERIC_CLUSTER;

@Singleton
public class JcloudsClusterService implements ClusterService, Closeable {
    /**
     * Maps each cluster id to its config. It supplies the ids for the all-cluster operations and
     * the type used for every routing decision.
     */
    private final ClustersConfig clustersConfig;
    private final ContainerService containerService;
    private final AerospikeService aerospikeService;
    private final GenericService genericService;

    /**
     * Read and written only inside synchronized methods, so close and isClosed see a consistent
     * value.
     */
    private boolean isClosed = false;

    public enum ClusterType {
        AEROSPIKE_CLUSTER, GENERIC_CLUSTER
    }

    /**
     * Repeated calls return at once. closeQuietly swallows IOExceptions, so a failure closing one
     * delegate still lets the others close and the flag be set.
     */
    @Override
    public synchronized void close() {
        if (isClosed) {
            return;
        }
        IOUtils.closeQuietly(containerService);
        IOUtils.closeQuietly(aerospikeService);
        IOUtils.closeQuietly(genericService);
        isClosed = true;
    }

    /**
     * Any config that is not an AerospikeClusterConfig counts as generic. An unknown id never
     * reaches this choice, because getClusterConfig throws first.
     */
    private ClusterType getClusterType(String clusterId) {
        GenericClusterConfig config = getClusterConfig(clusterId);
        if (config instanceof AerospikeClusterConfig) {
            return AEROSPIKE_CLUSTER;
        } else {
            return GENERIC_CLUSTER;
        }
    }

    /**
     * Buckets containers by getGroup. For example, a and b in group "x" plus c in group "y" give
     * {x:{a,b}, y:{c}}. Empty input gives an empty map, so callers then do nothing.
     */
    private Map<String, Set<? extends NodeMetadata>> groupContainersByClusterId(Set<? extends NodeMetadata> containers) {
        Map<String, Set<? extends NodeMetadata>> grouped = new HashMap<>();
        containers.forEach(c-> {
            String clusterId = c.getGroup();
            // The cast below is needed to add elements, because the wildcard value type forbids
            // add. Every value is one of the HashSets created here.
            if (!grouped.containsKey(clusterId)) {
                grouped.put(clusterId, new HashSet<>());
            }
            ((Set<NodeMetadata>) grouped.get(clusterId)).add(c);
        });
        return grouped;
    }

    @Override
    public ClustersConfig listClusters() {
        return clustersConfig;
    }

    @Override
    public void abort(Set<? extends NodeMetadata> containersAll) {
        // Each group is handled in turn in HashMap order. A failure in one group stops the groups
        // not yet visited, and those already handled stay aborted.
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.abortAsd(containers);
                } else {
                    // The generic service also needs the cluster id, because it looks up the
                    // activity by cluster rather than from the containers alone.
                    genericService.abortActivity(containers, clusterId);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void abort(String clusterId) throws Exception {
        abort(getContainers(clusterId));
    }

    @Override
    public void start(String clusterId, Map<String, Object> startParams) throws Exception {
        start(getContainers(clusterId), startParams);
    }

    @Override
    public void start(Set<? extends NodeMetadata> containersAll, Map<String, Object> startParams) {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.startAsds(containers, startParams);
                } else {
                    genericService.startActivity(containers, clusterId, startParams);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void stop(String clusterId) throws Exception {
        stop(getContainers(clusterId));
    }

    @Override
    public void stop(Set<? extends NodeMetadata> containersAll) throws Exception {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.stopAsd(containers);
                } else {
                    genericService.stopActivity(containers, clusterId);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void copyFile(Set<? extends NodeMetadata> containersAll, File file, String destination) throws Exception {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.copyFile(containers, file, destination);
                } else {
                    genericService.copyFile(containers, file, destination);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void destroyCluster(String clusterId) throws Exception {
        destroyContainers(getContainers(clusterId, true));
    }

    @Override
    public void destroyContainers(Set<? extends NodeMetadata> containersAll) throws Exception {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.destroyAerospikeContainers(containers);
                } else {
                    genericService.destroyContainers(containers);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void destroyAllContainers() {
        clustersConfig.getClusters().keySet().forEach(clusterId ->
        {try {
            destroyCluster(clusterId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        });
    }

    @Override
    public Set<? extends NodeMetadata> getContainers() throws Exception {
        Set<NodeMetadata> containers = new HashSet<>();
        clustersConfig.getClusters().keySet().forEach(clusterId -> {
            try {
                containers.addAll(getContainers(clusterId));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return containers;
    }

    @Override
    public Set<? extends NodeMetadata> getContainers(boolean includePaused) {
        Set<NodeMetadata> containers = new HashSet<>();
        clustersConfig.getClusters().keySet().forEach(clusterId -> {
            try {
                containers.addAll(getContainers(clusterId, includePaused));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return containers;
    }

    @Override
    public Set<? extends NodeMetadata> getContainers(String clusterId) throws Exception {
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            return aerospikeService.getAerospikeContainers(clusterId);
        } else {
            return genericService.getGenericContainers(clusterId);
        }
    }

    @Override
    public Set<? extends NodeMetadata> getContainers(String clusterId, boolean includePaused) throws Exception {
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            return aerospikeService.getAerospikeContainers(clusterId, includePaused);
        } else {
            return genericService.getGenericContainers(clusterId, includePaused);
        }
    }

    @Override
    public Map<String, NodeMetadata> getContainers(Set<String> ids) throws Exception {
        return containerService.getContainerWithIds(ids);
    }

    @Override
    public Map<String, NodeMetadata> getContainersWitHint(Set<Pair<String, String>> idsWithClusterHint) throws Exception {
        Map<String, Set<String>> clusterHintGrouped = new HashMap<>();
        Map<String, NodeMetadata> result = new HashMap<>();
        idsWithClusterHint.forEach(pair -> {
            String id = pair.getLeft();
            String clusterHint = pair.getRight();
            if (!clusterHintGrouped.containsKey(clusterHint)) {
                clusterHintGrouped.put(clusterHint, new HashSet<>());
            }
            clusterHintGrouped.get(clusterHint).add(id);
        });
        // An exception for one hint only loses that hint's ids from the first pass. They are
        // picked up again by the fallback below.
        clusterHintGrouped.forEach((clusterHint, ids) -> {
            try {
                result.putAll(containerService.getContainerWithIdsForCluster(clusterHint, ids));
            } catch (Exception e) {
                // It is ok to ignore the containers that could not be found, will try again with the other method
            }
        });
        Set<String> missingIds = idsWithClusterHint.stream()
                .map(Pair::getLeft)
                .filter(id -> !result.containsKey(id))
                .collect(Collectors.toSet());
        // The fallback is skipped when every id was found, which saves a global lookup.
        if (!missingIds.isEmpty()) {
            result.putAll(containerService.getContainerWithIds(missingIds));
        }
        return result;
    }

    @Override
    public void getFile(NodeMetadata node, String source, String destination) throws Exception {
        // The cluster is taken from the node's group, the same key used by
        // groupContainersByClusterId.
        String clusterId = node.getGroup();
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            aerospikeService.getFile(node, source, destination);
        } else {
            genericService.getFile(node, source, destination);
        }
    }

    @Override
    public void getFile(String clusterId, String source, String destination) throws Exception {
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            aerospikeService.getFile(clusterId, source, destination);
        } else {
            genericService.getFile(clusterId, source, destination);
        }
    }

    @Override
    public Map<? extends NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> containersAll) {
        return containerService.getPortBindings(containersAll);
    }

    @Override
    public NodeMetadata.Status getStatus(NodeMetadata container) {
        if (getClusterType(container.getGroup()) == AEROSPIKE_CLUSTER) {
            return aerospikeService.getStatus(container);
        } else {
            return genericService.getStatus(container);
        }
    }

    @Override
    public boolean isRaw(NodeMetadata container) {
        return containerService.isRaw(container);
    }

    @Override
    public String getImageName(NodeMetadata container) {
        return containerService.getImageName(container);
    }

    @Override
    public LocalDateTime getStartTime(NodeMetadata container) {
        return containerService.getStartTime(container);
    }

    @Override
    public Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers) {
        return containerService.getStatus(containers);
    }

    @Override
    public Map<? extends NodeMetadata, Boolean> isServiceRunning(Set<? extends NodeMetadata> containersAll) {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        Map<NodeMetadata, Boolean> runningStatus = new HashMap<>();
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    runningStatus.putAll(aerospikeService.isAsdRunning(containers));
                } else {
                    runningStatus.putAll(genericService.isServiceRunning(containers, getClusterConfig(clusterId)));
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return runningStatus;
    }

    @Override
    public Map<? extends NodeMetadata, String> appIds(Set<? extends NodeMetadata> containersAll) {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        Map<NodeMetadata, String> appIds = new HashMap<>();
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    // The cast holds because getClusterType returned AEROSPIKE_CLUSTER only when
                    // this same config is an AerospikeClusterConfig.
                    appIds.putAll(aerospikeService.aerospikeIds(containers, (AerospikeClusterConfig) getClusterConfig(clusterId)));
                } else {
                    appIds.putAll(genericService.appIds(containers, getClusterConfig(clusterId)));
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return appIds;
    }

    @Override
    public synchronized boolean isClosed() {
        return isClosed;
    }

    @Override
    public Set<? extends NodeMetadata> launch(String clusterId, int n) throws Exception {
        return launch(clusterId, n, Collections.emptyMap());
    }

    /**
     * A new chain is built on each call from the heartbeat, XDR, service and TLS providers, in
     * that order.
     */
    private ChainedConfigProvider getConfigProvider() {
        return new ChainedConfigProvider(
                new HbConfigProvider(),
                new XdrConfigProvider(),
                new ServiceConfigProvider(),
                new TlsConfigProvider()
        );
    }

    @Override
    public Set<? extends NodeMetadata> launch(String clusterId, int n, Map<String, Object> initialConfig) throws Exception {
        Set<? extends NodeMetadata> launchedNodes;
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            AerospikeClusterConfig aerospikeConfig = (AerospikeClusterConfig) getClusterConfig(clusterId);
            // initialConfig is written into the map returned by getParams, so its keys override
            // configured ones. For example, config {a:1,b:2} with initialConfig {b:5} gives
            // {a:1,b:5}.
            Map<String, Object> params = aerospikeConfig.getParams();
            params.putAll(initialConfig);
            launchedNodes = aerospikeService.launchAerospikeContainers(clusterId,
                    n,
                    aerospikeConfig.getAerospikeConfTemplate(),
                    getConfigProvider(),
                    params); // Merge the params with the passed config
        } else {
            // Generic clusters get the same merge but no configuration template or provider chain.
            GenericClusterConfig genericConfig = getClusterConfig(clusterId);
            Map<String, Object> params = genericConfig.getParams();
            params.putAll(initialConfig);
            launchedNodes = genericService.launchGenericContainers(clusterId,
                    n,
                    params); // Merge the params with the passed config
        }
        return launchedNodes;
    }

    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScript(Set<? extends NodeMetadata> containersAll,
                                                               String script,
                                                               boolean runAsRoot) throws Exception {

        // Containers whose status is anything but RUNNING are split off first, so no delegate is
        // asked to run a script on them.
        Set<? extends NodeMetadata> notRunningContainers = containersAll.stream().filter(c -> c.getStatus() != NodeMetadata.Status.RUNNING).collect(Collectors.toSet());
        //create a new mutable set
        containersAll = new HashSet<>(containersAll);
        containersAll.removeAll(notRunningContainers);

        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        Map<NodeMetadata, ExecResponse> responses = new HashMap<>();
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    responses.putAll(aerospikeService.runScriptOnAerospike(containers, script, runAsRoot));
                } else {
                    responses.putAll(genericService.runScriptOnGenericContainers(containers, script, runAsRoot));
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Each skipped container gets a response with empty output, an error text and exit status
        // 1, added after the delegates run. For example, three containers with one stopped give
        // two script runs and three responses.
        notRunningContainers.forEach(c -> responses.put(c, new ExecResponse("", "container " + c.getId() + " not running", 1)));
        return responses;
    }

    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScript(String clusterId, String script, boolean runAsRoot) throws Exception {
        // false excludes paused containers. Any that remain but are not RUNNING still get the
        // failure response.
        return runScript(getContainers(clusterId, false), script, runAsRoot);
    }

    @Override
    public void verifyCluster(String clusterId, Map<String, Object> initialConfig) throws Exception {
        if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
            AerospikeClusterConfig aerospikeConfig = (AerospikeClusterConfig) getClusterConfig(clusterId);
            aerospikeService.verifyAerospikeCluster(clusterId,
                    aerospikeConfig.getAerospikeConfTemplate(),
                    getConfigProvider(),
                    initialConfig);
        } else {
            genericService.verifyGenericCluster(clusterId, initialConfig);
        }
    }

    @Override
    public void registerImage(String clusterId, String name, File dockerFile, File dockerFolder) throws Exception {
        // The image is registered under the config's group rather than under the cluster id
        // itself.
        GenericClusterConfig genericConfig = getClusterConfig(clusterId);
        containerService.registerImage(genericConfig.getGroup(), name, dockerFile, dockerFolder);
    }

    @Override
    public void registerConfiguredImages(Set<String> clusterIds) throws Exception {
        // Several cluster ids that share a group collapse into one entry. An unknown id throws
        // while collecting, before any image is registered.
        Set<String> configGroups = clusterIds.stream().map(id-> getClusterConfig(id).getGroup())
                .collect(Collectors.toSet());
        containerService.registerImages(configGroups);
    }

    @Override
    public void registerConfiguredImages() throws Exception {
        // Uses every configured cluster, deduplicated by group in the same way.
        Set<String> allConfigGroups = clustersConfig.getClusters().values().stream().map(GenericClusterConfig::getGroup)
                .collect(Collectors.toSet());
        containerService.registerImages(allConfigGroups);
    }

    /**
     * This is the only place an unknown cluster id is detected, and every routed operation passes
     * through it.
     */
    private GenericClusterConfig getClusterConfig(String clusterId) {
        GenericClusterConfig config = clustersConfig.getClusters().get(clusterId);
        if (config == null) {
            throw new RuntimeException("Cluster " + clusterId + " not found");
        }
        return config;
    }

    @Override
    public void reconfigure(Set<? extends NodeMetadata> containersAll, boolean abort, Map<String, Object> initialParams) {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    AerospikeClusterConfig aerospikeConfig = (AerospikeClusterConfig) getClusterConfig(clusterId);
                    // The trailing null is the archive-path argument. reinstall makes the same
                    // call with a path instead.
                    aerospikeService.reConfigStartAsds(containers, clusterId, abort,
                            aerospikeConfig.getAerospikeConfTemplate(),
                            getConfigProvider(), initialParams, null);
                } else {
                    genericService.reconfigure(containers, abort, clusterId, initialParams, null);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void reinstall(Set<? extends NodeMetadata> containersAll, boolean abort,
                          Map<String, Object> initialParams,
                          String archivePath) {
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            // Evaluated once for each group outside the try. A blank value (null, empty or
            // whitespace) falls back to that cluster's own configured archive path, so groups from
            // different clusters may use different archives.
            String archivePathToUse = StringUtils.isBlank(archivePath) ? getClusterConfig(clusterId).getArchivePath() : archivePath;
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    AerospikeClusterConfig aerospikeConfig = (AerospikeClusterConfig) getClusterConfig(clusterId);
                    aerospikeService.reConfigStartAsds(containers, clusterId, abort,
                            aerospikeConfig.getAerospikeConfTemplate(),
                            getConfigProvider(), initialParams, archivePathToUse);
                } else {
                    genericService.reconfigure(containers, abort, clusterId, initialParams, archivePathToUse);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void resetConfigParams(Set<? extends NodeMetadata> containersAll) {
        // Resets are dispatched per cluster like the other group operations, with no extra
        // parameters.
        Map<String, Set<? extends NodeMetadata>> grouped = groupContainersByClusterId(containersAll);
        grouped.forEach((clusterId, containers)-> {
            try {
                if (getClusterType(clusterId) == AEROSPIKE_CLUSTER) {
                    aerospikeService.resetConfigParams(containers);
                } else {
                    genericService.resetConfigParams(containers);
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Inject
    public JcloudsClusterService(ClustersConfig clustersConfig,
                                 ContainerService containerService,
                                 AerospikeService aerospikeService,
                                 GenericService genericService) {
        this.clustersConfig = clustersConfig;
        this.containerService = containerService;
        this.aerospikeService = aerospikeService;
        this.genericService = genericService;
    }
}
