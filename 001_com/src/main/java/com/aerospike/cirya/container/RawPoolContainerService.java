/*
 * Presents the nodes of one infrastructure pool as containers, handing launch, listing, labels and
 * destruction to InfrastructureService. Group membership is a reserved label written at launch and
 * read back on each query. Nodes leave this service wrapped in NodeMetadataRawWrapper, which
 * derives group and name from that label, and are unwrapped again before they go back to the
 * infrastructure service. Pausing and image registration throw UnsupportedOperationException, and
 * getStatus reports every container as RUNNING.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ComputeType;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.domain.Location;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.domain.ResourceMetadata;

public class RawPoolContainerService implements InfraPoolContainerService {
    /**
     * Label key that records a node's group; launchContainers writes it and getGroupFromLabel
     * reads it.
     */
    private static final String CIRYA_GROUP_LABEL = "__cirya_ctn_group__";

    private final String pool;
    private final InfrastructureService infrastructureService;

    @Inject
    public RawPoolContainerService(InfrastructureService infrastructureService,
                                   @Assisted String pool) {
        this.infrastructureService = infrastructureService;
        this.pool = pool;
    }

    /**
     * The infrastructure service is given the original node objects, not this class's wrappers.
     */
    @Override
    public void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception {
        infrastructureService.destroyNodes(unWrapContainers(containers));
    }

    @Override
    public int getContainerCount() throws Exception {
        return getContainers().size();
    }

    @Override
    public int getContainerCountInGroup(String group) throws Exception {
        return getContainersInGroup(group).size();
    }

    @Override
    public Set<? extends NodeMetadata> getContainers() throws Exception {
        return getContainers(true);
    }

    /**
     * Lists every node in the pool, each wrapped so that group and name come from the label.
     */
    @Override
    public Set<? extends NodeMetadata> getContainers(boolean includePaused) throws Exception {
        return wrapContainers(infrastructureService.getNodesInPool(pool));
    }

    @Override
    public Set<? extends NodeMetadata> getContainersInGroup(String group) throws Exception {
        return getContainersInGroup(group, true);
    }

    /**
     * A node matches when its group label equals group and its own status is accepted: RUNNING or
     * SUSPENDED with includePaused, only RUNNING without it; any other status is dropped.
     */
    @Override
    public Set<? extends NodeMetadata> getContainersInGroup(String group, boolean includePaused) throws Exception {
        return wrapContainers(infrastructureService.getNodesInPool(pool)).stream()
                .filter(n -> group.equals(getGroupFromLabel(n))
                        && (includePaused
                        ? n.getStatus().equals(NodeMetadata.Status.RUNNING) || n.getStatus().equals(NodeMetadata.Status.SUSPENDED)
                        : n.getStatus().equals(NodeMetadata.Status.RUNNING)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public NodeMetadata getContainerWithId(String containerId) throws Exception {
        // get() throws NoSuchElementException when no container has this exact id; matching here
        // is case-sensitive and by id only.
        return getContainers().stream().filter(c -> containerId.equals(c.getId())).findFirst().get();
    }

    /**
     * Matches each queried identifier case-insensitively against a container's id or its wrapped
     * name; e.g. "WEB-NODE1" finds the container named "web-node1". Several matches for one query
     * leave the last one seen in the map.
     */
    @Override
    public Map<String, NodeMetadata> getContainerWithIds(Set<String> containerIds) throws Exception {
        Set<? extends NodeMetadata> containers = getContainers();
        Map<String, NodeMetadata> result = new HashMap<>();
        containerIds.forEach(id -> {
            for (NodeMetadata container : containers) {
                for (String queryId : containerIds) {
                    if (queryId.equalsIgnoreCase(container.getId()) || queryId.equalsIgnoreCase(container.getName())) {
                        result.put(queryId, container);
                    }
                }
            }
        });
        return result;
    }

    /**
     * A blank or missing "started-at" entry yields the current time. Otherwise the text is parsed
     * as an ISO zoned date-time and its local date and time are kept as written, with the zone
     * dropped and no conversion.
     */
    @Override
    public LocalDateTime getStartTime(NodeMetadata container) {
        String startTimeStr = container.getUserMetadata().get("started-at");
        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        return StringUtils.isBlank(startTimeStr) ? LocalDateTime.now() : LocalDateTime.from(ZonedDateTime.parse(startTimeStr, formatter));
    }

    /**
     * Always RUNNING, without asking the infrastructure service.
     */
    @Override
    public NodeMetadata.Status getStatus(NodeMetadata container) {
        return NodeMetadata.Status.RUNNING;
    }

    /**
     * Keys are the objects passed in, so lookups need those same instances.
     */
    @Override
    public Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers) {
        Map<NodeMetadata, NodeMetadata.Status> statuses = new HashMap<>();
        containers.forEach(c -> statuses.put(c, getStatus(c)));
        return statuses;
    }

    /**
     * Copies labels so the caller's map is unchanged, then sets the group label, overwriting any
     * caller value under that key; the new nodes come back wrapped.
     */
    @Override
    public Set<? extends NodeMetadata> launchContainers(String group, int count, String configGroup, Set<String> tags, Map<String, String> labels, Map<String, Object> env) throws Exception {
        Map<String, String> labelsAppended = new HashMap<>(labels);
        labelsAppended.put(CIRYA_GROUP_LABEL, group);
        return wrapContainers(infrastructureService.launchNodes(pool, tags, labelsAppended, count));
    }

    @Override
    public void pauseContainers(Set<? extends NodeMetadata> nodes) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unpauseContainers(Set<? extends NodeMetadata> nodes) throws Exception {
        throw new UnsupportedOperationException();

    }

    @Override
    public void unpauseSuspended(Set<? extends NodeMetadata> containers) {
        throw new UnsupportedOperationException();
    }

    /**
     * Raw pools have no image catalogue here, so the result is always empty.
     */
    @Override
    public Set<? extends Image> listImages() throws Exception {
        return Collections.emptySet();
    }

    @Override
    public void registerImage(String name, File dockerFile, File dockerFolder) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerImage(String name, File dockerFile, File dockerFolder, String registry) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getLabels(NodeMetadata container) {
        return infrastructureService.getLabels(container);
    }

    /**
     * Endpoint is the literal prefix "raw:" plus the pool name, e.g. "raw:pool1".
     */
    @Override
    public String getContainerServiceEndpoint() {
        return "raw:" + pool;
    }

    /**
     * Nothing to check or repair for raw nodes.
     */
    @Override
    public void checkFixContainerSetup() {}

    /**
     * This class holds no resources of its own to release.
     */
    @Override
    public void close() throws IOException {}

    /**
     * A missing or blank label becomes null, so such nodes never equal a requested group in
     * getContainersInGroup.
     */
    private String getGroupFromLabel(NodeMetadata n) {
        String group = infrastructureService.getLabels(n).get(CIRYA_GROUP_LABEL);
        if (!StringUtils.isBlank(group)) {
            return group;
        } else {
            return null;
        }
    }

    /**
     * Forwards every NodeMetadata call to the wrapped node except the name and group, which are
     * derived from the group label.
     */
    private class NodeMetadataRawWrapper implements NodeMetadata {
        @Override
        public ComputeType getType() {
            return delegate.getType();
        }

        @Override
        public String getProviderId() {
            return delegate.getProviderId();
        }

        /**
         * Prefixes the group to the node name unless it already starts with it: group "web" and
         * name "node1" give "web-node1", while "web-node1" stays as it is.
         */
        @Override
        public String getName() {
            String delegateName = delegate.getName();
            String group = getGroup();
            if (delegateName.startsWith(group)) {
                return delegateName;
            } else {
                return group + "-" + delegateName;
            }
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @Override
        public Set<String> getTags() {
            return delegate.getTags();
        }

        @Override
        public Location getLocation() {
            return delegate.getLocation();
        }

        @Override
        public URI getUri() {
            return delegate.getUri();
        }

        @Override
        public Map<String, String> getUserMetadata() {
            return delegate.getUserMetadata();
        }

        @Override
        public String getHostname() {
            return delegate.getHostname();
        }

        
        public String getDomainName() {
            return delegate.getHostname();
        }

        /**
         * Reads the label through the infrastructure service on each call, so the group is not
         * cached in the wrapper.
         */
        @Override
        public String getGroup() {
            return getGroupFromLabel(delegate);
        }

        @Override
        public Hardware getHardware() {
            return delegate.getHardware();
        }

        @Override
        public String getImageId() {
            return delegate.getImageId();
        }

        @Override
        public OperatingSystem getOperatingSystem() {
            return delegate.getOperatingSystem();
        }

        @Override
        public int getLoginPort() {
            return delegate.getLoginPort();
        }

        @Override
        public LoginCredentials getCredentials() {
            return delegate.getCredentials();
        }

        @Override
        public Set<String> getPublicAddresses() {
            return delegate.getPublicAddresses();
        }

        @Override
        public Set<String> getPrivateAddresses() {
            return delegate.getPrivateAddresses();
        }

        @Override
        public Status getStatus() {
            return delegate.getStatus();
        }

        @Override
        public String getBackendStatus() {
            return delegate.getBackendStatus();
        }

        @Override
        public int compareTo(ResourceMetadata<ComputeType> o) {
            return delegate.compareTo(o);
        }

        /**
         * The wrapped node; unWrapContainers reads it directly.
         */
        private final NodeMetadata delegate;

        public NodeMetadataRawWrapper(NodeMetadata delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Nodes already wrapped pass through unchanged, so wrapping twice does not nest. LinkedHashSet
     * keeps the order of the input. The wrapper does not override equals or hashCode, so wrappers
     * made by separate calls for the same node are distinct set and map keys.
     */
    private Set<? extends NodeMetadata> wrapContainers(Set<? extends NodeMetadata> containers) {
        return containers.stream()
                .map(c -> c instanceof NodeMetadataRawWrapper ? c : new NodeMetadataRawWrapper(c))
                .collect(Collectors.toCollection(LinkedHashSet::new));

    }

    /**
     * Reverses wrapContainers: wrappers give back their wrapped node and any other node passes
     * through as is.
     */
    private Set<? extends NodeMetadata> unWrapContainers(Set<? extends NodeMetadata> containers) {
        return containers.stream()
                .map(c -> c instanceof NodeMetadataRawWrapper ? ((NodeMetadataRawWrapper) c).delegate : c)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
