/*
 * Injects network faults into containers and removes them again. Each public block or heal method
 * routes to a private worker with a boolean flag. The worker checks container status through
 * ContainerService, builds a FreeMarker data map, renders one of four shell templates through
 * TemplateProcessor and runs the script on a container via runScript. Containers that are not
 * running are skipped with a log line instead of an error. The single-container workers throw a
 * RuntimeException on a non-zero exit status, while the inbound-port worker runs one task per
 * container in parallel on the common ForkJoinPool.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.io.InetAddressUtils;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.inject.Singleton;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NetworkBreaker {

    private static final Logger log = LoggerFactory.getLogger(NetworkBreaker.class);

    /**
     * Template paths are resources handed to TemplateProcessor; each worker renders exactly one of
     * them.
     */
    private static final String BLOCK_TCP_CONNECTION_TEMPLATE = "/fault/block-tcp-connection.sh.ftl";
    private static final String BLOCK_TCP_PORT_TEMPLATE = "/fault/block-tcp-port.sh.ftl";
    private static final String BLOCK_UDP_PACKETS_TEMPLATE = "/fault/block-udp-packets.sh.ftl";
    private static final String BREAKER_TEMPLATE = "/fault/network-breaker.sh.ftl";

    /**
     * Upper bound on addresses packed into one comma-separated group by groupIpsForCommand, so
     * each group string holds at most 20 addresses.
     */
    private static final int MAX_ADDRESSES_PER_COMMAND = 20;

    /**
     * Shared by all workers and parallel tasks; used to query container status and port bindings
     * and to run rendered scripts.
     */
    private final ContainerService containerService;
    private final TemplateProcessor templateProcessor;

    /**
     * Blocks inbound TCP traffic on the given port on each running container in the set; see
     * blockOrHealTcpPort.
     */
    public void blockInboundTcpPort(Set<? extends NodeMetadata> containers, int port){
        blockOrHealTcpPort(containers, port, true);
    }

    /**
     * Runs one render-and-execute task per running container and blocks until all finish. The
     * template receives every address the node owns (public and private) as selfIps, plus the port
     * and the block flag. Containers missing from the getStatus result or not RUNNING get no task,
     * so an empty input does no work.
     */
    private void blockOrHealTcpPort(Set<? extends NodeMetadata> containersInput, int port, boolean block) {
        // Keep only the containers whose status is reported as running.
        Set<? extends NodeMetadata> containers = containerService.getStatus(containersInput)
                .entrySet().stream()
                .filter(e -> e.getValue().equals(NodeMetadata.Status.RUNNING))
                .map(e -> e.getKey()).collect(Collectors.toSet());

        // The shared common pool is used, so these tasks compete with any other common-pool work
        // in the JVM.
        ForkJoinPool threadPool = ForkJoinPool.commonPool();

        List<Callable<Void>> tasks = new ArrayList<>();

        // Each lambda captures its own node, and a fresh map and set are built inside each task,
        // so tasks share no mutable data.
        containers.stream().forEach(node -> {
            tasks.add(() -> {
                try {
                    Map<String, Object> data = new HashMap<>();
                    Set<String> selfIps = new HashSet<>();

                    selfIps.addAll(node.getPublicAddresses());
                    selfIps.addAll(node.getPrivateAddresses());

                    data.put("selfIps", selfIps);
                    data.put("block", block);
                    data.put("port", port);

                    // Exposes InetAddressUtils' static methods to the template under the key
                    // InetAddressUtils, so the script can call them on the addresses it receives.
                    BeansWrapper beansWrapper = new BeansWrapper(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
                    TemplateHashModel staticModels = beansWrapper.getStaticModels();
                    TemplateHashModel inetAddressUtils = (TemplateHashModel)staticModels.
                            get(InetAddressUtils.class.getCanonicalName());
                    data.put("InetAddressUtils", inetAddressUtils);

                    String script;
                    try {
                        script = templateProcessor.processTemplate(BLOCK_TCP_PORT_TEMPLATE, data);
                    } catch (TemplateException | IOException e) {
                        throw new RuntimeException(e);
                    }

                    // runScript is given a one-element set, so each node runs its own script built
                    // from its own selfIps.
                    containerService.runScript(ImmutableSet.of(node), script, true);
                    return null;
                } catch (Exception e) {
                    // Any failure, including the wrapped template error, is rethrown and later
                    // surfaces from future.get as an ExecutionException.
                    throw new RuntimeException(e);
                }
            });
        });

        // invokeAll returns only after every task has finished, so all nodes are attempted even if
        // one fails. The futures are then checked in list order, and the first failure found is
        // rethrown wrapped, leaving later failures unreported.
        threadPool.invokeAll(tasks).forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Undoes blockInboundTcpPort with the same template and block set to false.
     */
    public void healInboundTcpPort(Set<? extends NodeMetadata> containers, int port){
        blockOrHealTcpPort(containers, port, false);
    }

    public void allowUdpPackets(NodeMetadata srcContainer, NodeMetadata destContainer, int destPort) throws Exception {
        blockOrHealUdpPackets(srcContainer, destContainer, destPort, false);
    }

    /**
     * Renders the UDP template with the source's private addresses, the destination port and the
     * flag, and runs it on the destination container, not the source. Only the destination's
     * status is checked, so the source may be stopped.
     */
    private void blockOrHealUdpPackets(NodeMetadata srcContainer, NodeMetadata destContainer, int destPort, boolean block)
            throws TemplateModelException, Exception {

        if (containerService.getStatus(destContainer) != NodeMetadata.Status.RUNNING) {
            log.info("Skipped {} connection {} -> {} port {}. Container {} not running.",
                    block ? "blocking" : "healing", srcContainer.getName(), destContainer.getName(), destPort,
                    destContainer.getName());
            return;
        }

        // Only private addresses of the source are used; public addresses are not passed to the
        // template.
        Set<String> srcIps = srcContainer.getPrivateAddresses();

        Map<String, Object> data = new HashMap<>();

        data.put("srcIps", srcIps);
        data.put("destPort", destPort);
        data.put("block", block);

        BeansWrapper beansWrapper = new BeansWrapper(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        TemplateHashModel staticModels = beansWrapper.getStaticModels();
        TemplateHashModel inetAddressUtils = (TemplateHashModel)staticModels.
                get(InetAddressUtils.class.getCanonicalName());
        data.put("InetAddressUtils", inetAddressUtils);

        String script;
        try {
            script = templateProcessor.processTemplate(BLOCK_UDP_PACKETS_TEMPLATE, data);
        } catch (TemplateException | IOException e) {
            throw new RuntimeException(e);
        }

        // getOnlyElement expects exactly one response because one container was targeted; it
        // throws if the result map has zero or several entries.
        ExecResponse response = Iterables.getOnlyElement(
                containerService.runScript(ImmutableSet.of(destContainer), script, true).values());

        // A non-zero exit status is logged and turned into a RuntimeException that carries the
        // full response.
        if (response.getExitStatus() != 0) {
            String errorMessage = String.format("Error %s tcp connections from node %s -> %s:%d  :%s",
                    block ? "blocking" : "healing",
                    srcContainer.getName(), destContainer.getName(), destPort, response);
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Blocks TCP from the source to every published port of every destination; see
     * blockOrHealPublicTcpPorts.
     */
    public void blockPublicTcpPorts(NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers)
            throws Exception {
        blockOrHealPublicTcpPorts(srcContainer, destContainers, true);
    }

    public void blockPublicTcpPort(NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers, int destPrivatePort)
            throws Exception {
        blockOrHealPublicTcpPort(srcContainer, destContainers, destPrivatePort, true);
    }

    public void healPublicTcpPort(NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers, int destPrivatePort)
            throws Exception {
        blockOrHealPublicTcpPort(srcContainer, destContainers, destPrivatePort, false);
    }

    /**
     * Collects one endpoint per port binding of each destination, using the binding's host ip and
     * public port, then delegates to blockOrHealTcpEndpoints, which runs the script on the source.
     * Destinations with no bindings contribute nothing, and a repeated ip and port pair collapses
     * to one endpoint in the set.
     */
    private void blockOrHealPublicTcpPorts(NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers, boolean block)
            throws Exception {
        Set<NetworkEndpoint> destEps = new HashSet<>();

        containerService.getPortBindings(destContainers).values().stream().forEach(ports -> {
            ports.forEach(port -> destEps.add(new NetworkEndpoint(port.ip(), false, port.publicPort())));
        });

        ExecResponse response = blockOrHealTcpEndpoints(srcContainer, destEps, block);

        if (response.getExitStatus() != 0) {
            String errorMessage = String.format("Error %s public ports from node %s -> %s",
                    block ? "blocking" : "healing",
                    srcContainer.getName(), Joiner.on(',').join(destContainers.stream().map(dest->dest.getName()).
                    collect(Collectors.toList())));
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Same as blockOrHealPublicTcpPorts but keeps only bindings whose private port equals
     * destPrivatePort. Example: bindings of private 3000 to public 32768 and private 3001 to
     * public 32769, with destPrivatePort 3000, yield one endpoint on public port 32768.
     */
    private void blockOrHealPublicTcpPort(NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers,
                                          int destPrivatePort, boolean block)
            throws Exception {
        Set<NetworkEndpoint> destEps = new HashSet<>();

        containerService.getPortBindings(destContainers).values().stream().forEach(ports -> {
            ports.forEach(port -> {
                if (port.privatePort() == destPrivatePort) {
                    destEps.add(new NetworkEndpoint(port.ip(), false, port.publicPort()));
                }
            });
        });

        ExecResponse response = blockOrHealTcpEndpoints(srcContainer, destEps, block);

        if (response.getExitStatus() != 0) {
            String errorMessage = String.format("Error %s public port from node %s -> %s:%d  :%s",
                    block ? "blocking" : "healing",
                    srcContainer.getName(), Joiner.on(',').join(destContainers.stream().map(dest->dest.getName()).
                            collect(Collectors.toList())), destPrivatePort, response);
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Shared worker for the public-port and connection paths: renders the TCP-connection template
     * with the endpoint set and flag, and runs it on the source container. When the source is not
     * running it returns a synthetic response with exit status 0, so the callers' exit-status
     * checks pass and the skip is not reported as an error.
     */
    private ExecResponse blockOrHealTcpEndpoints(NodeMetadata srcContainer, Set<NetworkEndpoint> destEps, boolean block) throws Exception {

        // Skip if the source container is not running.
        if (containerService.getStatus(srcContainer) != NodeMetadata.Status.RUNNING) {
            log.info("Skipped {} connection {} -> {}. Container {} not running.",
                    block ? "blocking" : "healing", srcContainer.getName(), destEps, srcContainer.getName());
            return new ExecResponse("", "", 0);
        }

        Map<String, Object> data = new HashMap<>();

        data.put("destEps", destEps);
        data.put("block", block);

        BeansWrapper beansWrapper = new BeansWrapper(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        TemplateHashModel staticModels = beansWrapper.getStaticModels();
        TemplateHashModel inetAddressUtils = (TemplateHashModel)staticModels.
                get(InetAddressUtils.class.getCanonicalName());
        data.put("InetAddressUtils", inetAddressUtils);

        String script;
        try {
            script = templateProcessor.processTemplate(BLOCK_TCP_CONNECTION_TEMPLATE, data);
        } catch (TemplateException | IOException e) {
            throw new RuntimeException(e);
        }

        return Iterables.getOnlyElement(
                containerService.runScript(ImmutableSet.of(srcContainer), script, true).values());
    }

    public void blockTcpConnection(NodeMetadata srcContainer, NodeMetadata destContainer, int destPort)
            throws Exception {
        blockOrHealTcpConnections(srcContainer, destContainer, destPort, true);
    }

    private void blockOrHealTcpConnections(NodeMetadata srcContainer, NodeMetadata destContainer, int destPort, boolean block)
            throws TemplateModelException, Exception {

        // Skip if the source container is not running.
        if (containerService.getStatus(srcContainer) != NodeMetadata.Status.RUNNING) {
            log.info("Skipped {} connection {} -> {} port {}. Container {} not running.",
                    block ? "blocking" : "healing",
                    srcContainer.getName(), destContainer.getName(), destPort, srcContainer.getName());
            return;
        }

        // A destination with two private addresses gives two TCP endpoints on the same port. A
        // destination with no addresses gives an empty set, and the template still runs if the
        // source is up.
        Set<NetworkEndpoint> destEps = destContainer.getPrivateAddresses().stream().
                map(ip->new NetworkEndpoint(ip, true, destPort)).
                collect(Collectors.toSet());

        ExecResponse response = blockOrHealTcpEndpoints(srcContainer, destEps, block);

        if (response.getExitStatus() != 0) {
            String errorMessage = String.format("Error %s tcp connections from node %s -> %s:%d  :%s",
                    block ? "blocking" : "healing",
                    srcContainer.getName(), destContainer.getName(), destPort, response);
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    public void blockUdpPackets(NodeMetadata srcContainer, NodeMetadata destContainer, int destPort) throws Exception {
        blockOrHealUdpPackets(srcContainer, destContainer, destPort, true);
    }

    /**
     * Cuts traffic on container from the source containers' private addresses and to the
     * destination containers' private addresses; see breakOrHealLink.
     */
    public void breakLinks(
            NodeMetadata container,
            Set<? extends NodeMetadata> sourceContainers,
            Set<? extends NodeMetadata> destContainers)
            throws Exception {
        breakOrHealLink(container, sourceContainers, destContainers, true);
    }

    // rules are placed somewhere in INPUT and OUTPUT tables of iptables.
    // Searching for particular rule but ignoring it's index number in the table.
    private void breakOrHealLink(NodeMetadata container,
                                 Set<? extends NodeMetadata> sourceContainers,
                                 Set<? extends NodeMetadata> destContainers, boolean breakLink) throws Exception {

        // Reads the current rules, renders the breaker template only for addresses whose state
        // must change, and runs it on container. Addresses already in the requested state are left
        // out. A stopped container is skipped with only a log line.
        if (containerService.getStatus(container) != NodeMetadata.Status.RUNNING) {
            log.info("Skipped breaking connection. Container {} not running.", container.getName());
            return;
        }

        // The container itself is removed from both sets by id, so its own addresses are never put
        // into its own rules.
        Set<? extends NodeMetadata> sourceContainersFiltered = sourceContainers.stream()
                .filter(c -> !c.getId().equals(container.getId())).collect(Collectors.toSet());
        Set<? extends NodeMetadata> destContainersFiltered = destContainers.stream()
                .filter(c -> !c.getId().equals(container.getId())).collect(Collectors.toSet());

        // The iptables-save output is the snapshot the filters below compare against; a failed
        // read aborts before any change is made.
        ExecResponse response = Iterables.getOnlyElement(
                containerService.runScript(ImmutableSet.of(container), "iptables-save", true).values());

        if (response.getExitStatus() != 0) {
            throw new RuntimeException("Error reading current ip tables state for container " + container.getId());
        }

        // Addresses are merged into sets, so containers sharing an address add it only once.
        Set<String> srcIps = new HashSet<>();
        sourceContainersFiltered.forEach( source -> srcIps.addAll(source.getPrivateAddresses()));

        Set<String> destIps = new HashSet<>();
        destContainersFiltered.forEach( dest -> destIps.addAll(dest.getPrivateAddresses()));

        // Keep only the ips whose current rule state differs from the requested one.
        // Existing rules are matched by plain string comparison on /32 entries.
        String output = response.getOutput();
        // The XOR keeps an address when the presence of a matching DROP or tcp-reset REJECT rule
        // differs from breakLink. When breaking, an absent rule gives true^false=true, so the
        // address is kept to be added, and a present rule gives false, so it is skipped. When
        // healing, a present rule gives true, so it is kept for removal, and an absent one is
        // skipped.
        Set<String> srcIpsFiltered = srcIps.stream()
                .filter(ip -> breakLink ^ (output.contains(String.format("-A INPUT -s %s/32 -j DROP", ip))
                        || output.contains(String.format("-A INPUT -s %s/32 -p tcp -j REJECT --reject-with tcp-reset", ip))))
                .collect(Collectors.toSet());
        Set<String> destIpsFiltered = destIps.stream()
                .filter(ip -> breakLink ^ (output.contains(String.format("-A OUTPUT -d %s/32 -j DROP", ip))
                        || output.contains(String.format("-A OUTPUT -d %s/32 -p tcp -j REJECT --reject-with tcp-reset", ip))))
                .collect(Collectors.toSet());

        Map<String, Object> data = new HashMap<>();

        data.put("srcIps", srcIpsFiltered);
        // Both the flat set and its grouped form are passed; each group carries /32 or /128
        // suffixes and at most MAX_ADDRESSES_PER_COMMAND addresses.
        data.put("srcIpGroups", groupIpsForCommand(srcIpsFiltered));

        data.put("destIps", destIpsFiltered);
        data.put("destIpGroups", groupIpsForCommand(destIpsFiltered));

        data.put("breakLink", breakLink);

        BeansWrapper beansWrapper = new BeansWrapper(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        TemplateHashModel staticModels = beansWrapper.getStaticModels();
        TemplateHashModel inetAddressUtils = (TemplateHashModel)staticModels.
                get(InetAddressUtils.class.getCanonicalName());
        data.put("InetAddressUtils", inetAddressUtils);

        String script;
        try {
            script = templateProcessor.processTemplate(BREAKER_TEMPLATE, data);
        } catch (TemplateException | IOException e) {
            throw new RuntimeException(e);
        }

        // The same container runs the rendered script; its response replaces the iptables-save
        // response in this variable.
        response = Iterables.getOnlyElement(
                containerService.runScript(ImmutableSet.of(container), script, true).values());

        if (response.getExitStatus() != 0) {
            String errorMessage =
                    String.format("Error %s links for node %s: %s",
                            breakLink ? "breaking" : "healing",
                            container.getName(), response);
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Splits the addresses into chunks of at most 20 and joins each chunk into one comma-separated
     * string, suffixing IPv4 addresses with /32 and all others with /128. Example: 45 addresses
     * give three strings of 20, 20 and 5 entries. Order inside a string and between strings is
     * unspecified because both are collected into hash sets; an empty input gives an empty set.
     */
    private Set<String> groupIpsForCommand(Set<String> ips) {
        Set<String> groups = new HashSet<>();
        // limit the total number of args for the script to a managable number of 20 ips
        Iterables.partition(ips, MAX_ADDRESSES_PER_COMMAND).forEach
                (ipGroup -> groups.add(StringUtils.join(ipGroup.stream().map(ip->
                        {
                            if (InetAddressUtils.isIPv4Address(ip)) return ip + "/32"; else return ip + "/128";
                        }).collect(Collectors.toSet()), ",")));

        return groups;
    }

    /**
     * Inverse of breakLinks: the same address selection with breakLink set to false.
     */
    public void healLinks(
            NodeMetadata container,
            Set<? extends NodeMetadata> sourceContainers,
            Set<? extends NodeMetadata> destContainers)
            throws Exception {
        breakOrHealLink(container, sourceContainers, destContainers, false);
    }

    public void healPublicPorts (NodeMetadata srcContainer, Set<? extends NodeMetadata> destContainers)
            throws Exception {
        blockOrHealPublicTcpPorts(srcContainer, destContainers, false);
    }

    public void healTcpConnection (NodeMetadata srcContainer, NodeMetadata destContainer, int destPort) throws Exception {
        blockOrHealTcpConnections(srcContainer, destContainer, destPort, false);
    }

    /**
     * Value object handed to the TCP-connection template, holding an ip, a protocol flag and a
     * port. equals and hashCode cover all three fields, so sets of endpoints drop exact
     * duplicates. Connection endpoints are created with isTcp true and public-port endpoints with
     * false.
     */
    public static class NetworkEndpoint {
        private final String ip;
        private final boolean isTcp;
        private final int port;

        public String getIp() {
            return ip;
        }

        public boolean isTcp() {
            return isTcp;
        }

        public int getPort() {
            return port;
        }

        public NetworkEndpoint(String ip, boolean isTcp, int port) {
            this.ip = ip;
            this.isTcp = isTcp;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof NetworkBreaker.NetworkEndpoint)) {
                return false;
            }
            NetworkBreaker.NetworkEndpoint other = (NetworkBreaker.NetworkEndpoint) o;
            if (!other.canEqual(this)) {
                return false;
            }
            final Object thisIp = this.getIp();
            final Object otherIp = other.getIp();
            if (thisIp == null ? otherIp != null : !thisIp.equals(otherIp)) {
                return false;
            }
            if (this.isTcp() != other.isTcp()) {
                return false;
            }
            if (this.getPort() != other.getPort()) {
                return false;
            }
            return true;
        }

        /**
         * Lets a subclass refuse equality with a plain NetworkEndpoint; equals calls it on the
         * other object to keep the comparison symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof NetworkBreaker.NetworkEndpoint;
        }

        /**
         * Mixes the fields with prime 59 and fixed constants for a null ip and for each boolean
         * value. Example: null ip, isTcp true, port 3000 gives 1*59+43=102, then 102*59+79=6097,
         * then 6097*59+3000=362723.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object ipValue = this.getIp();
            result = result * PRIME + (ipValue == null ? 43 : ipValue.hashCode());
            result = result * PRIME + (this.isTcp() ? 79 : 97);
            result = result * PRIME + this.getPort();
            return result;
        }

        @Override
        public String toString() {
            return "NetworkBreaker.NetworkEndpoint(ip=" + this.getIp() + ", isTcp=" + this.isTcp() + ", port=" + this.getPort() + ")";
        }
    }

    @Inject
    public NetworkBreaker(ContainerService containerService, TemplateProcessor templateProcessor) {
        this.containerService = containerService;
        this.templateProcessor = templateProcessor;
    }
}
