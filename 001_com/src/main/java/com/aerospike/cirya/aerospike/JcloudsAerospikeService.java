/*
 * Manages Aerospike server nodes that run as containers or raw hosts through a ContainerService:
 * launching, installing, configuring, starting, stopping, destroying, and querying them over the
 * Aerospike info protocol. A launch runs these steps in order: create labelled containers, install
 * the server, copy configured files, render configured templates, then start each node with a
 * rendered aerospike.conf. Template data for a node is built in layers by getInitialConfig and
 * initializeConfig. At start it is cached in the initial-config provider, and every later script
 * rendered by runParameterizedCommand starts from that cache. Info requests go to each node's
 * public address for client port 3000, fan out on the common ForkJoinPool, and retry until a
 * deadline.
 */
package com.aerospike.cirya.aerospike;

import com.aerospike.cirya.aerospike.conf.ConfigProvider;
import com.aerospike.cirya.aerospike.conf.StartParamsHelper;
import com.aerospike.cirya.config.ClustersConfig;
import com.aerospike.cirya.container.ContainerConfig;
import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.aerospike.cirya.generic.conf.GenericHelperProvider;
import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.io.TemplateProcessor;
import com.aerospike.cirya.scriptengine.ScriptEnginePool;
import com.aerospike.client.AerospikeClient;
import com.aerospike.client.AerospikeException;
import com.aerospike.client.Host;
import com.aerospike.client.Info;
import com.aerospike.client.Info.NameValueParser;
import com.aerospike.client.cluster.Connection;
import com.aerospike.client.policy.ClientPolicy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Injector;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadata.Status;
import org.jclouds.docker.domain.Port;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance. close() drops the container service and isClosed() then reports true. The
 * other methods call that service and expect it to still be open.
 */
@Singleton
public class JcloudsAerospikeService implements AerospikeService {

    private static final Logger log = LoggerFactory.getLogger(JcloudsAerospikeService.class);

    /**
     * Key under which getAsInfo records the local receive time in milliseconds. It is used both as
     * the outer command key and as the inner stat name, so it sits in the same map as real info
     * command names.
     */
    protected static final String INFO_RCVD_KEY = "__info_received__";

    /**
     * Label name that launchAerospikeContainers puts on every container it creates.
     * retainServerContainers and isAerospikeNode select server containers by this label together
     * with the value below.
     */
    private static final String CIRYA_TYPE_LABEL = "cirya-type";

    private static final String AEROSPIKE_SERVER_TYPE = "aerospike-server";

    /**
     * Private port the server listens on for clients. Only port bindings whose private port equals
     * this value are used to reach a node.
     */
    private static final int AEROSPIKE_CLIENT_PORT = 3000;

    /**
     * Timeout handed to the client Connection in setDynamicConfig; nothing else uses it.
     */
    private static final int DEFAULT_TIMEOUT = 1000000;

    /**
     * Fixed path on every node where the installer ends up, whether it was copied from the host or
     * downloaded. The install script receives it as archivePath.
     */
    public static final String INSTALLER_PATH = "/tmp/aerospike-inst.bin";

    /**
     * Template rendered with an empty model and run as root on a node. initializeConfig reads the
     * first output line as version text and the second as the default network interface.
     */
    private final static String ASD_VERSION_INTERFACE_SCRIPT = "scripts/get-version-and-interface.sh.ftl";

    private final ClustersConfig config;

    private final ContainerConfig containerConfig;

    private final Injector injector;

    private final TemplateProcessor templateProcessor;

    /**
     * Per-node store of the template data built when the server was started. getConfParams reads
     * it back as the base for later start, stop and other scripts.
     */
    private final ContainerAerospikeInitialConfigProvider initialConfigProvider;

    /**
     * Engines borrowed to evaluate a cluster's paramsProvider script. Each is returned in a
     * finally block after use.
     */
    private final ScriptEnginePool scriptEnginePool;

    /**
     * Not final because close() sets it to null.
     */
    private ContainerService containerService;

    private final FilePathResolver filePathResolver;

    /**
     * Guice supplies every dependency. The injector is kept so that script bindings can resolve
     * services when a script runs.
     */
    @Inject
    public JcloudsAerospikeService(ContainerService containerService,
                                   ClustersConfig config,
                                   ContainerConfig containerConfig,
                                   TemplateProcessor templateProcessor,
                                   FilePathResolver filePathResolver,
                                   ContainerAerospikeInitialConfigProvider initialConfigProvider,

                                   Injector injector,

                                   ScriptEnginePool scriptEnginePool) {
        this.config = config;
        this.containerService = containerService;
        this.templateProcessor = templateProcessor;
        this.filePathResolver = filePathResolver;
        this.containerConfig = containerConfig;
        this.injector = injector;
        this.initialConfigProvider = initialConfigProvider;
        this.scriptEnginePool = scriptEnginePool;
    }

    @Override
    public void close() throws IOException {
        // Synchronized so that two concurrent close calls close the service only once; the second
        // caller sees null and does nothing.
        synchronized (this) {
            if (containerService != null) {
                containerService.close();
                containerService = null;
            }
        }
    }

    /**
     * Runs a roster change in two phases. Phase one sends the roster command to one container and
     * waits until every container shows the same pending roster, for up to 10 command rounds of up
     * to 10 reads each, 100 ms apart. Phase two sends recluster to all containers, then waits
     * until every container shows the expected active roster. If either phase gives up, it returns
     * a message instead of throwing. Example: ADD on namespace test with node ids A and B sends
     * "roster-add:namespace=test;nodes=A,B".
     */
    private String rosterOp(RosterOpType opType,
                            String clusterId,
                            String namespace, Set<? extends NodeMetadata> rosterNodes) throws Exception {
        // Resolves the Aerospike node id of each requested node. The "node" reply is a single
        // token, which getAsInfo stores as both key and value, so its only key is the id. Every
        // node must answer within 10 s, or a TimeoutException is thrown.
        Set<String> nodeNames = getAsInfo(rosterNodes, 10_000, "node")
                .entrySet()
                .stream()
                .map(e -> e.getValue().get("node").keySet().iterator().next())
                .collect(Collectors.toSet());

        // All server containers in the cluster. The command goes to one of them, and the reads go
        // to every one of them.
        Set<? extends NodeMetadata> containers = getAerospikeContainers(clusterId);
        String nodes = StringUtils.join(nodeNames, ",");

        // A MutableBoolean, because the lambdas below must update it. Each loop guard also stops
        // as soon as it turns true.
        MutableBoolean rosterSynched = new MutableBoolean();
        //start over again if roster set does not succeed
        for (int setTrials = 10; setTrials-- > 0 && rosterSynched.isFalse(); ) {
            // findAny on a parallel stream may pick a different container in each round. An empty
            // cluster makes get() throw NoSuchElementException. The formatted command lowercases
            // the enum name, so SET becomes "roster-set".
            NodeMetadata nodeToRunAddRosterOn = containers
                    .parallelStream()
                    .findAny()
                    .get();
            //we set this roster on only one node in the cluster.
            Map<NodeMetadata, Map<String, String>> infoResponse
                    = getAsInfoRaw(ImmutableSet.of(nodeToRunAddRosterOn), 10_000,
                    String.format("roster-%s:namespace=%s;nodes=%s", opType.toString().toLowerCase(), namespace, nodes));

            // There is one value per response because only one command was sent. A reply starting
            // with "ERROR::" aborts the whole operation with that text and is not retried.
            infoResponse.entrySet().forEach(e -> {
                String response = e.getValue().values().iterator().next();
                if(response.startsWith("ERROR::")) {
                    throw new RuntimeException(response);
                }
            });

            //now check if other nodes have set the roster.
            for (int readTrials = 10; readTrials-- > 0 && rosterSynched.isFalse(); ) {
                // Start from "synced" and let the checks below clear it; the loop guard reads the
                // result.
                rosterSynched.setValue(true);
                // Every container must answer within 10 s, or getAsInfoRaw throws a
                // TimeoutException.
                Map<NodeMetadata, Map<String, String>> info
                        = getAsInfoRaw(containers, 10_000, String.format("roster:namespace=%s", namespace));
                Set<String> rosters = info
                        .entrySet()
                        .stream()
                        .map(e -> {
                            // Same rule as for the command reply: an "ERROR::" reply from any
                            // container aborts the operation.
                            String response = e.getValue().values().iterator().next();
                            if(response.startsWith("ERROR::")) {
                                throw new RuntimeException(response);
                            }
                            // The reply is split on ":" into name=value parts, and the value of
                            // pending_roster is kept. Example: "roster=A:pending_roster=A,B" gives
                            // {roster=A, pending_roster=A,B} and yields "A,B". A part without "="
                            // makes split("=")[1] throw, and a repeated name makes toMap throw.
                            return Arrays.asList(response.split(":"))
                                    .stream()
                                    .collect(Collectors.toMap(e1 -> e1.split("=")[0], e1 -> e1.split("=")[1]))
                                    .entrySet()
                                    .stream()
                                    .filter(e2 -> e2.getKey().equals("pending_roster"))
                                    .map(e3 -> e3.getValue())
                                    .findAny().get();
                        })
                        .filter(s -> s != null)
                        .collect(Collectors.toSet());

                // REMOVE: every container must report one identical pending roster, and none of
                // the removed node ids may appear in it. Example: removing C with rosters {"A,B"}
                // is synced, while {"A,B","A,B,C"} has two distinct values and is not.
                if (opType == RosterOpType.REMOVE) {
                    rosterSynched.setValue(rosters.size() == 1);

                    //sanity check that this does not have nodes specified to exclude.
                    Set<String> roster = new HashSet<>(Arrays.asList(rosters.iterator().next().split(",")));
                    nodeNames.forEach(node -> {
                        if (roster.contains(node)) {
                            rosterSynched.setValue(false);
                        }
                    });
                } else if (opType == RosterOpType.SET) {
                    // SET: there must be exactly one distinct roster, and its ids must equal the
                    // requested ids as sets, so order is ignored. "B,A" matches {A,B}, but "A,B,C"
                    // does not.
                    rosterSynched.setValue(rosters.size() == 1
                            && new HashSet<>(Arrays.asList(rosters.iterator().next().split(",")))
                            .equals(nodeNames));
                } else {
                    // ADD: there must be one distinct roster that contains every requested id;
                    // extra ids are allowed. The return inside the lambda ends only that one call,
                    // so the remaining ids are still checked.
                    rosterSynched.setValue(rosters.size() == 1);
                    //sanity check that this has all the nodes specified to add (it may have more).
                    if (rosters.size() == 1) {
                        List<String> rosterArray = Arrays.asList(rosters.iterator().next().split(","));
                        nodeNames.forEach(node -> {
                            if (!rosterArray.contains(node)) {
                                rosterSynched.setValue(false);
                                return;
                            }
                        });
                    }
                }
                // The other nodes get 100 ms to take the roster before the next read, as in the
                // active-roster checks below.
                if (rosterSynched.isFalse()) {
                    // Sleeps only when another read will follow.
                    Thread.sleep(100);
                }
            }
        }

        // Gives up after the command rounds without matching pending rosters. recluster is then
        // never sent.
        if (!rosterSynched.booleanValue()) {
            return "Roster not synced";
        }

        // Asks every container to adopt the pending roster. All containers must answer within 10
        // s. The parsed reply is discarded.
        getAsInfo(containers, 10_000, "recluster:");

        //after recluster, wait for all the nodes to show the expected roster.
        //also waiting for roster removal if required.
        rosterSynched.setValue(false);
        // Reads the active "roster" field instead of pending_roster. It sleeps before each read so
        // nodes have time after recluster, which is at most 10 checks and about 1 s of sleep in
        // total.
        for (int checkTrials = 10; checkTrials-- > 0 && rosterSynched.isFalse(); ) {
            Thread.sleep(100);
            rosterSynched.setValue(true);
            Map<NodeMetadata, Map<String, String>> info
                    = getAsInfoRaw(containers, 10_000, String.format("roster:namespace=%s", namespace));
            // Same parsing as in the pending phase, without the ERROR:: check, picking the
            // "roster" entry.
            Set<String> rosters = info
                    .entrySet()
                    .stream()
                    .map(e -> Arrays.asList(e.getValue().values().iterator().next().split(":"))
                            .stream()
                            .collect(Collectors.toMap(e1 -> e1.split("=")[0], e1 -> e1.split("=")[1]))
                            .entrySet()
                            .stream()
                            .filter(e2 -> e2.getKey().equals("roster"))
                            .map(e3 -> e3.getValue())
                            .findAny().get())
                    .filter(s -> s != null)
                    .collect(Collectors.toSet());
            // Logs the distinct active rosters seen on each check.
            log.info("rosters: {}", rosters);

            // Applies the same three acceptance rules as the pending-roster check, now to the
            // active roster.
            if (opType == RosterOpType.REMOVE) {
                rosterSynched.setValue(rosters.size() == 1);

                //sanity check that this does not have nodes specified to exclude.
                Set<String> roster = new HashSet<>(Arrays.asList(rosters.iterator().next().split(",")));
                nodeNames.forEach(node -> {
                    if (roster.contains(node)) {
                        rosterSynched.setValue(false);
                    }
                });
            } else if (opType == RosterOpType.SET) {
                rosterSynched.setValue(rosters.size() == 1 && new HashSet<>(Arrays.asList(rosters.iterator().next().split(",")))
                        .equals(nodeNames));
            } else {
                rosterSynched.setValue(rosters.size() == 1);

                //sanity check that this has all the nodes specified to add (it may have more).
                if (rosters.size() == 1) {
                    List<String> rosterArray = Arrays.asList(rosters.iterator().next().split(","));
                    nodeNames.forEach(node -> {
                        if (!rosterArray.contains(node)) {
                            rosterSynched.setValue(false);
                            return;
                        }
                    });
                }
            }
        }

        // A timeout here means recluster was sent but the active rosters never matched; the caller
        // only receives this message.
        if (!rosterSynched.booleanValue()) {
            return "Roster not synced";
        }
        return "Roster set and partitions re-balanced";
    }

    @Override
    public void abortAsd(Set<? extends NodeMetadata> containers) throws Exception {
        // Runs each node's cluster abort script. Only containers in RUNNING status are targeted,
        // and exit statuses are ignored.
        runParameterizedCommand(containers, c -> c.getAbortScript());
    }

    /**
     * this method passes on the container to a container service which supports some other containers, not just
     * aerospike
     */
    @Override
    public void copyFile(
            Set<? extends NodeMetadata> containers,
            File file,
            String destination
    ) throws Exception {
        // Delegates to the container service for every listed container.
        containerService.copyFile(containers, file, destination, true);
    }

    @Override
    public void copyGivenAerospikeServer(
            Set<? extends NodeMetadata> containers,
            String serverUri) throws Exception {
        if (serverUri.startsWith("file://")) {
            File file = new File(serverUri.replaceFirst("file://", ""));
            if (!file.exists()) {
                log.warn("file does not exist at location {}", file.getAbsolutePath());
            }
            copyFile(containers, file, "/tmp/" + file.getName());
        }
    }

    @Override
    public void destroyAerospikeCluster(String clusterId) throws Exception {
        // Includes paused containers (true), so they are destroyed too.
        destroyAerospikeContainers(getAerospikeContainers(clusterId, true));
    }

    @Override
    public void destroyAerospikeContainers(Set<? extends NodeMetadata> containers) throws Exception {
        // Groups containers by their group, which is looked up as a cluster id. If that cluster
        // has a non-blank cleanup script, the script runs on its running containers. Any nonzero
        // exit throws before a single container is destroyed.
        Map<String, Set<? extends NodeMetadata>> containersGroupMap = groupContainersByGroup(containers);
        containersGroupMap.forEach((group, groupedContainers) -> {
            GenericClusterConfig groupConfig = config.getClusters().get(group);
            if (groupConfig != null && !StringUtils.isBlank(groupConfig.getCleanupScript())) {
                Map<? extends NodeMetadata, ExecResponse> responses = runParameterizedCommand(groupedContainers, c -> c.getCleanupScript());
                for (Map.Entry<? extends NodeMetadata, ExecResponse> entry : responses.entrySet()) {
                    if (entry.getValue().getExitStatus() != 0) {
                        throw new RuntimeException(
                                String.format(
                                        "Error cleaning up on node %s\nOutput:\n%s\nError:\n%s\n",
                                        entry.getKey().getName(),
                                        entry.getValue().getOutput(),
                                        entry.getValue().getError()));
                    }
                }
            }
        });
        // Reached only after every cleanup script succeeded.
        containerService.destroyContainers(containers);
    }

    @Override
    public void destroyAllAerospikeContainers() {
        // Destroys, in parallel, every configured cluster whose config is an Aerospike one.
        // Checked exceptions are wrapped because the lambda cannot throw them.
        getAerospikeClusterIds().parallelStream().forEach(c -> {
            try {
                destroyAerospikeCluster(c);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public AerospikeClient getAerospikeClient(Set<? extends NodeMetadata> containers, ClientPolicy clientPolicy) throws Exception {
        // Every public client address of every container becomes a seed host. getClientPorts
        // throws when no container exposes the client port.
        List<Port> clientPorts = getClientPorts(containers);

        return new AerospikeClient(clientPolicy,
                clientPorts.stream()
                        .map(port -> new Host(port.ip(), port.publicPort()))
                        .collect(Collectors.toList()).toArray(new Host[0]));
    }

    @Override
    public AerospikeClient getAerospikeClient(String clusterId, ClientPolicy clientPolicy) throws Exception {
        return getAerospikeClient(getAerospikeContainers(clusterId), clientPolicy);
    }

    @Override
    public Set<? extends NodeMetadata> getAerospikeContainers() throws Exception {
        // Filters to server-labelled containers and keeps the container service's order.
        return retainServerContainers(containerService.getContainers());
    }

    @Override
    public Set<? extends NodeMetadata> getAerospikeContainers(boolean includePaused) throws Exception {
        return retainServerContainers(containerService.getContainers(includePaused));
    }

    @Override
    public Set<? extends NodeMetadata> getAerospikeContainers(String clusterId) throws Exception {
        return retainServerContainers(containerService.getContainersInCluster(clusterId));
    }

    @Override
    public Set<? extends NodeMetadata> getAerospikeContainers(String clusterId, boolean includePaused) throws Exception {
        return retainServerContainers(containerService.getContainersInCluster(clusterId, includePaused));
    }

    @Override
    public Map<? extends NodeMetadata, String> aerospikeIds(Set<? extends NodeMetadata> containers, AerospikeClusterConfig clusterConfig) throws Exception {
        // A 1 s optimistic query, so nodes that never answered are left out of the returned map.
        // Each answering node maps to the only key of its "node" reply, which is its id.
        Map<NodeMetadata, Map<String, Map<String, String>>> info = getAsInfoOptimistic(containers, 1000, "node");
        return info.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(),
                                e -> e.getValue().get("node") != null
                                        ? e.getValue().get("node").keySet().iterator().next()
                                        : null)
                        );
    }

    /**
     * All-or-nothing. Each round queries every pending node in parallel on the common pool, stores
     * the successes and drops them from the pending set. Failures are logged and retried after 1
     * s. When nothing is pending, it returns the map; past the deadline it throws a
     * TimeoutException. With 10_000 ms there are about ten rounds. The deadline is checked only at
     * the start of a round, so the last round can run past it.
     */
    @Override
    public Map<NodeMetadata, Map<String, Map<String, String>>> getAsInfo(Set<? extends NodeMetadata> nodes, int timeoutmillis, String... names) throws Exception {
        // The pending set is changed only between rounds, after every task has finished, so it is
        // never modified while being streamed.
        Set<NodeMetadata> pendingNodes = Collections.newSetFromMap(new ConcurrentHashMap<NodeMetadata, Boolean>());
        pendingNodes.addAll(nodes);
        long endTime = System.currentTimeMillis() + timeoutmillis;
        // A concurrent map because pool threads write results at the same time.
        Map<NodeMetadata, Map<String, Map<String, String>>> infos = new ConcurrentHashMap<>();
        while (endTime > System.currentTimeMillis() && !nodes.isEmpty()) {
            // done is filled by pool threads during a round, so it must be a concurrent set.
            Set<NodeMetadata> done = Collections.newSetFromMap(new ConcurrentHashMap<>());
            ForkJoinPool pool = ForkJoinPool.commonPool();
            List<Callable<Void>> tasks = new ArrayList<>();
            pendingNodes.stream().forEach(node -> {
                tasks.add(() -> {
                    try {
                        infos.put(node, getAsInfo(node, names));
                        done.add(node);
                    } catch (Exception e) {
                        log.warn("Error getting status for {}", node, e);
                    }
                    return null;
                });
            });
            // invokeAll blocks until every task has finished. The tasks catch their own
            // exceptions, so get() rethrows only interruption or anything the task did not catch.
            pool.invokeAll(tasks).forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            });
            pendingNodes.removeAll(done);
            if (pendingNodes.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (pendingNodes.isEmpty()) {
            return infos;
        }
        throw new TimeoutException();
    }


    //this version below does not seek success for all nodes here.
    @Override
    public Map<NodeMetadata, Map<String, Map<String, String>>> getAsInfoOptimistic(Set<? extends NodeMetadata> nodes, int timeoutmillis, String... names) throws Exception {
        Set<NodeMetadata> pendingNodes = Collections.newSetFromMap(new ConcurrentHashMap<NodeMetadata, Boolean>());
        pendingNodes.addAll(nodes);
        long endTime = System.currentTimeMillis() + timeoutmillis;
        Map<NodeMetadata, Map<String, Map<String, String>>> infos = Collections.synchronizedMap(new HashMap<>());
        while (endTime > System.currentTimeMillis() && !pendingNodes.isEmpty()) {
            Set<NodeMetadata> done = Collections.newSetFromMap(new ConcurrentHashMap<>());
            ForkJoinPool pool = ForkJoinPool.commonPool();
            List<Callable<Void>> tasks = new ArrayList<>();
            pendingNodes.stream().forEach(node -> {
                tasks.add(() -> {
                    try {
                        infos.put(node, getAsInfo(node, names));
                        done.add(node);
                    } catch (Exception e) {
                        // all nodes do not need to be reachable always.
                        log.warn("Node {} not reachable.", node.getId());
                    }
                    return null;
                });
            });
            pool.invokeAll(tasks).forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            });
            pendingNodes.removeAll(done);
            if (pendingNodes.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return infos;
    }


    //this version below does not seek success for all nodes here.
    @Override
    public Map<NodeMetadata, Map<String, String>> getAsInfoRawOptimistic(Set<? extends NodeMetadata> nodes, int timeoutmillis, String... names) throws Exception {
        Set<NodeMetadata> pendingNodes = Collections.newSetFromMap(new ConcurrentHashMap<NodeMetadata, Boolean>());
        pendingNodes.addAll(nodes);
        long endTime = System.currentTimeMillis() + timeoutmillis;
        Map<NodeMetadata, Map<String, String>> infos = Collections.synchronizedMap(new HashMap<>());
        while (endTime > System.currentTimeMillis() && !pendingNodes.isEmpty()) {
            Set<NodeMetadata> done = Collections.newSetFromMap(new ConcurrentHashMap<>());
            ForkJoinPool pool = ForkJoinPool.commonPool();
            List<Callable<Void>> tasks = new ArrayList<>();
            pendingNodes.stream().forEach(node -> {
                tasks.add(() -> {
                    try {
                        infos.put(node, getAsInfoRaw(node, names));
                        done.add(node);
                    } catch (Exception e) {
                        // all nodes do not need to be reachable always.
                        log.warn("Node {} not reachable.", node.getId());
                    }
                    return null;
                });
            });
            pool.invokeAll(tasks).forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            });
            pendingNodes.removeAll(done);
            if (pendingNodes.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return infos;
    }

    /**
     * Parses one node's reply. Each command's value is split on ";" into tokens, and each token on
     * "=". A lone token is both name and value, and repeated names are joined with commas.
     * Example: statistics "a=1;b=2;a=3" gives {a="1,3", b="2"}, and node "X1" gives {X1=X1}. A
     * null value becomes one empty token, giving {""=""}. For "x=y=z", only "y" is kept.
     */
    private Map<String, Map<String, String>> getAsInfo(NodeMetadata node, String[] names) {
        Map<String, String> map = getAsInfoRaw(node, names);
        Map<String, Map<String, String>> result = new HashMap<>();
        //local time at which the response was received, recorded after the request returned.
        result.put(INFO_RCVD_KEY, ImmutableMap.of(INFO_RCVD_KEY, System.currentTimeMillis() + ""));

        for (Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String tokens = entry.getValue();
            String[] values = tokens != null ? tokens.split(";") : new String[]{""};
            for (String value : values) {
                String[] statComponents = value.split("=");
                String statName = statComponents[0];
                String statValue = null;
                if (statComponents.length > 1) {
                    statValue = statComponents[1];
                } else {
                    statValue = statName;
                }
                // The inner map for a command is created on the first token seen.
                if (!result.containsKey(key)) {
                    result.put(key, new HashMap<>());
                }
                if (!result.get(key).containsKey(statName)) {
                    result.get(key).put(statName, statValue);
                } else {
                    String prefix = result.get(key).get(statName);
                    result.get(key).put(statName, prefix + "," + statValue);
                }
            }
        }
        return result;
    }

    /**
     * Queries the first public client port found for the node. With no names, it sends the
     * client's default info request. A null reply is turned into an exception so that the retry
     * loops count it as a failure. getClientPorts throws when the node exposes no client port.
     */
    private Map<String, String> getAsInfoRaw(NodeMetadata node, String[] names) {
        List<Port> clientPorts = getClientPorts(ImmutableSet.of(node));
        String hostName = clientPorts.iterator().next().ip();
        int port = clientPorts.iterator().next().publicPort();
        Map<String, String> map = null;
        if (names.length == 0) {
            map = Info.request(hostName, port);
        } else {
            map = Info.request(hostName, port, names);
        }
        if (map == null) {
            throw new RuntimeException("Could not get info for node " + node.getId());
        }
        return map;
    }

    /**
     * The raw counterpart of getAsInfo: all-or-nothing, retries every 1 s, and throws a
     * TimeoutException if any node is still pending at the deadline.
     */
    @Override
    public Map<NodeMetadata, Map<String, String>> getAsInfoRaw(Set<? extends NodeMetadata> nodes, int timeoutmillis, String... names) throws Exception {
        Set<NodeMetadata> pendingNodes = Collections.newSetFromMap(new ConcurrentHashMap<NodeMetadata, Boolean>());
        pendingNodes.addAll(nodes);
        long endTime = System.currentTimeMillis() + timeoutmillis;
        Map<NodeMetadata, Map<String, String>> infos = new ConcurrentHashMap<>();
        while (endTime > System.currentTimeMillis() && !nodes.isEmpty()) {
            Set<NodeMetadata> done = Collections.newSetFromMap(new ConcurrentHashMap<>());
            ForkJoinPool pool = ForkJoinPool.commonPool();
            List<Callable<Void>> tasks = new ArrayList<>();
            pendingNodes.stream().forEach(node -> {
                tasks.add(() -> {
                    try {
                        infos.put(node, getAsInfoRaw(node, names));
                        done.add(node);
                    } catch (Exception e) {
                        log.warn("Error getting status for {}", node, e);
                    }
                    return null;
                });
            });
            pool.invokeAll(tasks).forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            });
            pendingNodes.removeAll(done);
            if (pendingNodes.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (pendingNodes.isEmpty()) {
            return infos;
        }
        throw new TimeoutException();
    }

    @Override
    public List<Port> getClientPorts(Set<? extends NodeMetadata> containers) {
        List<Port> clientPorts = new ArrayList<>();
        if (containers.isEmpty()) {
            return Collections.emptyList();
        }
        containers.forEach(container -> {
            List<Port> portBindings = containerService.getPortBindings(container);
            //only bindings of the client port 3000 are considered.
            if (portBindings.isEmpty()) {
                //no explicit port bindings: use the public addresses with the default client port.
                for (String ip : container.getPublicAddresses()) {
                    Port port = Port.create(ip, AEROSPIKE_CLIENT_PORT, AEROSPIKE_CLIENT_PORT, "tcp");
                    clientPorts.add(port);
                }
            } else {
                portBindings.forEach(port -> {
                    if (port.privatePort() == AEROSPIKE_CLIENT_PORT) {
                        if (!container.getPublicAddresses().contains(port.ip())) {
                            //public ip address of the container does not match what is returned by docker api.
                            container.getPublicAddresses().forEach(ip -> {
                                clientPorts.add(Port.create(ip, port.privatePort(), port.publicPort(), port.type()));
                            });
                        } else {
                            clientPorts.add(port);
                        }
                    }
                });
            }
        });
        // Throws only when no container produced a port at all. A container without one adds
        // nothing and goes unreported.
        if (clientPorts.isEmpty()) {
            throw new RuntimeException("No public client port found for the containers");
        }
        return clientPorts;
    }

    @Override
    public void getFile(NodeMetadata node, String source, String destination) throws Exception {
        containerService.getFile(node, source, destination);
    }

    @Override
    public void getFile(String clusterId, String source, String destFolder) throws Exception {
        Set<? extends NodeMetadata> nodes = getAerospikeContainers(clusterId);
        // Deletes the whole destination folder first, so anything already in it is lost. Each
        // node's file is written to destFolder + "/aerospike" + name + ".log", so node "n1" gives
        // ".../aerospiken1.log".
        FileUtils.deleteDirectory(new File(destFolder));
        nodes.stream().forEach(node -> {
            try {
                getFile(node, source, destFolder + "/aerospike" + node.getName() + ".log");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Map<? extends NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> containers) {
        // Null bindings from the service are stored as an empty list, so every input container has
        // an entry.
        if (containers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<NodeMetadata, List<Port>> result = new HashMap<>();
        containers.forEach(container -> {
            List<Port> portBindings = containerService.getPortBindings(container);
            result.put(container, portBindings != null ? portBindings : Collections.emptyList());
        });
        return result;
    }

    @Override
    public Status getStatus(NodeMetadata container) {
        return containerService.getStatus(container);
    }

    @Override
    public Map<? extends NodeMetadata, Status> getStatus(Set<? extends NodeMetadata> containers) {
        return containerService.getStatus(containers);
    }

    @Override
    public Set<NodeMetadata> getAsdPrincipal(String clusterId) throws Exception {
        // Takes every container in the cluster, without the server-label filter, and gives them
        // one optimistic 1 s query for node and statistics.
        Set<? extends NodeMetadata> nodes = containerService.getContainersInCluster(clusterId);
        if (nodes.isEmpty()) {
            return Collections.emptySet();
        }
        Map<NodeMetadata, Map<String, Map<String, String>>> asInfosAll
                = getAsInfoOptimistic(nodes, 1_000, "node", "statistics");

        // Maps each answering node's id, the only key of its "node" reply, to its container.
        // Duplicate ids would make toMap throw an IllegalStateException.
        Map<String, ? extends NodeMetadata> nodeIdToNmd = asInfosAll.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getValue().entrySet()
                                .stream()
                                .filter(e1 -> e1.getKey().equals("node"))
                                .findFirst().get()
                                .getValue().entrySet()
                                .stream()
                                .findFirst().get()
                                .getKey(),
                        e -> e.getKey()));

        // Collects the distinct paxos_principal values reported. More than one value means the
        // nodes report different principals.
        Set<String> paxosPrincipalIds = new HashSet<>();
        asInfosAll
                .forEach((node, command) -> {
                    for (Entry<String, Map<String, String>> entry : command.entrySet()) {
                        String key = entry.getKey();
                        if (key.equals("statistics")) {
                            for (Entry<String, String> statsEntry : entry.getValue().entrySet()) {
                                String statName = statsEntry.getKey();
                                String statValue = statsEntry.getValue();
                                if (statName.equals("paxos_principal")) {
                                    paxosPrincipalIds.add(statValue);
                                }
                            }
                        }
                    }
                });
        Set<NodeMetadata> paxosPrincipalsNmd = new HashSet<>();
        // An id that belongs to no answering node makes get() return null, and null is then added
        // to the result set.
        paxosPrincipalIds.stream().forEach(nodeId -> paxosPrincipalsNmd.add(nodeIdToNmd.get(nodeId)));
        return paxosPrincipalsNmd;
    }

    @Override
    public Map<? extends NodeMetadata, Boolean> isAsdRunning(Set<? extends NodeMetadata> nodes) {
        try {
            // Runs each cluster's is-running script: exit 0 means running. Containers not in
            // RUNNING status get no script run and are filled in as false below. Every input node
            // therefore has an entry, which the startAsds and stopAsd filters rely on.
            Map<? extends NodeMetadata, ExecResponse> responses = runParameterizedCommand(nodes, c -> c.getIsRunningScript());
            Map<NodeMetadata, Boolean> statuses = responses.entrySet().stream().collect(Collectors.toMap(e1 -> e1.getKey(), e1 -> e1.getValue().getExitStatus() == 0));
            //fill all which never received a response as not running.
            nodes.forEach(n -> {
                if (!statuses.containsKey(n)) {
                    statuses.put(n, false);
                }
            });
            return statuses;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isAerospikeNode(NodeMetadata node) {
        // True only when the cirya-type label has the server value.
        if (AEROSPIKE_SERVER_TYPE.equals(containerService.getLabels(node).get(CIRYA_TYPE_LABEL))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        // True after close() has nulled the container service.
        return containerService == null;
    }

    @Override
    public Set<? extends NodeMetadata> launchAerospikeContainers(
            String clusterId,
            int n
    ) throws Exception {
        // Uses the cluster's configured template and params, with no config provider.
        AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
        return launchAerospikeContainers(clusterId, n,
                clusterConfig.getAerospikeConfTemplate(),
                null,
                clusterConfig.getParams());
    }

    private Set<String> getAerospikeClusterIds() {
        // Keeps only cluster entries whose config is an AerospikeClusterConfig.
        return config.getClusters().entrySet().stream().filter(v -> v.getValue() instanceof AerospikeClusterConfig).map(v -> v.getKey()).collect(Collectors.toSet());
    }

    private AerospikeClusterConfig getAerospikeClusterConfig(String clusterId) {
        // Throws for an unknown id and for a cluster whose config is of another type.
        if (config.getClusters().get(clusterId) != null && config.getClusters().get(clusterId) instanceof AerospikeClusterConfig) {
            return (AerospikeClusterConfig) config.getClusters().get(clusterId);
        }
        throw new RuntimeException("Aerospike cluster not found: " + clusterId);
    }

    /**
     * A configured group must exist in the container config. Without one, it falls back to the
     * first key of the container groups map in that map's iteration order. With no groups at all,
     * it throws.
     */
    private String getConfigGroup(String clusterId) {
        AerospikeClusterConfig aerospikeClusterConfig = getAerospikeClusterConfig(clusterId);
        if (!StringUtils.isBlank(aerospikeClusterConfig.getGroup())) {
            String configuredGroup = aerospikeClusterConfig.getGroup();
            //validate that it exists.
            if (!containerConfig.getGroups().containsKey(configuredGroup)) {
                throw new RuntimeException("Group \"" + configuredGroup + "\" does not exist");
            }
            return configuredGroup;
        } else if (containerConfig.getGroups().size() >= 1) {
            return containerConfig.getGroups().keySet().iterator().next();
        } else {
            throw new RuntimeException("Container group not specified for cluster \"" + clusterId + "\"");
        }
    }

    /**
     * Credentials are added only when non-blank, so an absent key rather than a blank string
     * reaches the download template.
     */
    private Map<String, Object> getDownloadScriptParams(String installerUri, String dest, GenericClusterConfig config) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("installerUri", installerUri);
        data.put("installerDest", dest);

        //process optional params.
        String downloadUser = config.getDownloadUserName();
        String downloadPassword = config.getDownloadUserPassword();

        if (!StringUtils.isBlank(downloadUser)) {
            data.put("downloadUser", downloadUser);
        }
        if (!StringUtils.isBlank(downloadPassword)) {
            data.put("downloadPassword", downloadPassword);
        }
        return data;
    }

    /**
     * When an archive path is given, it resolves the installer (copied to INSTALLER_PATH or left
     * as an http(s) URI) and runs the download script. The install script then always runs with
     * archivePath=INSTALLER_PATH. A nonzero exit from either step throws with that container's
     * name and response. verifyAerospikeCluster passes null, so only the install script runs.
     */
    private void installAerospikeServer(
            String clusterId,
            Set<? extends NodeMetadata> containers,
            String clArchivePath
    ) throws Exception {
        AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
        Map<? extends NodeMetadata, ExecResponse> responses = null;
        if (!StringUtils.isBlank(clArchivePath)) {
            // Cannot return null here, because clArchivePath is non-blank in this branch.
            String installerUri = getInstallerPath(containers, clArchivePath, clusterConfig);
            Map<String, Object> downloadScriptParams = getDownloadScriptParams(installerUri, INSTALLER_PATH, clusterConfig);
            responses = runParameterizedCommand(containers, c -> c.getDownloadScript(), downloadScriptParams);
            responses.forEach((container, response) -> {
                if (response.getExitStatus() != 0) {
                    throw new RuntimeException("Error downloading asd on container: "
                            + container.getName() + "\n" + response);
                }
            });
        }

        Map<String, Object> installScriptParams = getAsdInstallScriptParams();
        responses = runParameterizedCommand(containers, c -> c.getInstallScript(), installScriptParams);
        responses.forEach((container, response) -> {
            if (response.getExitStatus() != 0) {
                throw new RuntimeException("Error installing asd on container: "
                        + container.getName() + "\n" + response);
            }
        });
        List<String> containerNames =
                containers.stream().map(c -> c.getName()).collect(Collectors.toList());
        log.debug("Installed aerospike on {}", containerNames);
    }

    private String getInstallerPath(Set<? extends NodeMetadata> containers, String clArchivePath, AerospikeClusterConfig clusterConfig) throws Exception {
        if (StringUtils.isBlank(clusterConfig.getArchivePath()) && StringUtils.isBlank(clArchivePath)) {
            return null;
        }
        // A command-line path wins over the configured one; only the configured path is trimmed.
        String asdUri = StringUtils.isBlank(clArchivePath) ? clusterConfig.getArchivePath().trim() : clArchivePath;
        String asdPath = asdUri;
        boolean isFile = false;
        try {
            URI uri = URI.create(asdUri);
            if (uri.getScheme() != null && uri.getScheme().matches("https?")) {
                isFile = false;
            } else {
                isFile = true;
                asdPath = asdUri.replaceFirst("file://", "");
            }
        } catch (IllegalArgumentException e) {
            isFile = true;
        }
        //a local installer file on the host computer is copied to the container,
        //an http(s) uri is passed on to be downloaded on the container.
        String installerUri = null;
        if (isFile) {
            copyFile(containers, new File(asdPath), INSTALLER_PATH);
            installerUri = "file://" + INSTALLER_PATH;
        } else {
            installerUri = asdUri;
        }
        return installerUri;
    }

    //copies files specified in the aerospike group config to the container.
    private void copyFilesFromConf(
            String clusterId,
            Set<? extends NodeMetadata> containers
    ) throws Exception {
        // Each map entry goes from a source path on the host to a destination on the node. Sources
        // are resolved by filePathResolver, and directories go through copyDir rather than
        // copyFile.
        AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
        Map<String, String> copyFiles = clusterConfig.getCopyFiles();
        for (String srcPath : copyFiles.keySet()) {
            String destPath = copyFiles.get(srcPath);
            File src = filePathResolver.resolve(new File(srcPath));
            if (src.isDirectory()) {
                containerService.copyDir(containers, src, destPath, true);
            } else {
                copyFile(containers, src, destPath);
            }
        }
        log.debug("copied files to {}", containers);
    }

    /**
     * Only a Map result counts. Its non-null keys are stringified and override existing entries,
     * while null keys are skipped. A false return makes the caller report a missing "params"
     * dictionary.
     */
    private boolean applyScriptResult(Object result, Map<String, Object> nodeInitialConfig) {
        if (result != null && result instanceof Map) {
            Map<Object, Object> scriptValues = ((Map<Object, Object>) result);
            scriptValues.forEach((k, v) -> {
                if (k != null) {
                    nodeInitialConfig.put(k.toString(), v);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The names the paramsProvider script sees. initialConfig is the live map being built, so the
     * script can also change it directly. genericService is this instance.
     */
    private Bindings getScriptBindings(NodeMetadata node, Map<String, Object> nodeInitialConfig) {
        Bindings bindings = new SimpleBindings();
        bindings.put("infrastructureService", injector.getInstance(InfrastructureService.class));
        bindings.put("aerospikeService", injector.getInstance(AerospikeService.class));
        bindings.put("genericService", this);
        bindings.put("containerService", injector.getInstance(ContainerService.class));
        bindings.put("self", node);
        bindings.put("initialConfig", nodeInitialConfig);
        return bindings;
    }

    /**
     * Starts each container in parallel on the common pool. For each one it builds the template
     * data, creates TLS folders and copies the certificate files, renders aerospike.conf and runs
     * the start script. A nonzero start exit throws with the container's name. The cluster member
     * list is read once beforehand, so every node renders against the same list, and a failure in
     * any task surfaces only after all tasks have finished.
     */
    private void startAerospikeServer(Set<? extends NodeMetadata> containers,
                                      String clusterId,
                                      String aerospikeConfTemplate,
                                      ConfigProvider aerospikeConfProvider,
                                      Map<String, Object> initialConfig) throws Exception {
        // Already includes the containers being started, since they were launched with the server
        // label.
        Set<? extends NodeMetadata> allContainers = getAerospikeContainers(clusterId);
        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<>();
        containers.stream().forEach(container -> {
            tasks.add(() -> {
                AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
                try {
                    Map<String, Object> data = initializeConfig(clusterId, aerospikeConfProvider, initialConfig, allContainers, container, clusterConfig);

                    AerospikeTlsConfig tls = clusterConfig.getTls();
                    Map<String, AerospikeTlsCertConfig> tlsCerts = tls != null ? tls.getNames() : Collections.emptyMap();
                    // For each TLS name it creates /etc/aerospike/tls/<name> as root, then copies
                    // the CA, certificate and key files there under their own file names. Example:
                    // name t1 with caFile /certs/ca.pem ends up at /etc/aerospike/tls/t1/ca.pem.
                    // The mkdir exit status is not checked.
                    tlsCerts.keySet().stream().forEach(tlsName -> {
                        try {
                            runScriptOnAerospike(ImmutableSet.of(container),
                                    "mkdir -p /etc/aerospike/tls/" + tlsName, true)
                                    .entrySet().stream().findFirst().get();

                            File copyKey = new File(tlsCerts.get(tlsName).getCaFile());
                            copyFile(ImmutableSet.of(container), copyKey, "/etc/aerospike/tls/" + tlsName + "/" + copyKey.getName());
                            copyKey = new File(tlsCerts.get(tlsName).getCertFile());
                            copyFile(ImmutableSet.of(container), copyKey, "/etc/aerospike/tls/" + tlsName + "/" + copyKey.getName());
                            copyKey = new File(tlsCerts.get(tlsName).getKeyFile());
                            copyFile(ImmutableSet.of(container), copyKey, "/etc/aerospike/tls/" + tlsName + "/" + copyKey.getName());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });

                    // A blank template means no conf file is written, and the start script runs
                    // with whatever conf is already on the node.
                    if (!StringUtils.isBlank(aerospikeConfTemplate)) {
                        // The temporary file on the host is deleted in the finally block, even
                        // when rendering or copying fails.
                        File temp = File.createTempFile("aerospike-conf", ".tmp");
                        try (FileWriter writer = new FileWriter(temp)) {
                            templateProcessor.processTemplate(aerospikeConfTemplate, data, writer);
                            copyFile(ImmutableSet.of(container), temp, "/etc/aerospike/aerospike.conf");
                        } finally {
                            if (temp != null) {
                                temp.delete();
                            }
                        }
                    }

                    // runParameterizedCommand builds its own data through getConfParams, which
                    // starts from what initializeConfig cached for this container. A container not
                    // in RUNNING status gets no response, and get() then throws
                    // NoSuchElementException.
                    ExecResponse response = runParameterizedCommand(ImmutableSet.of(container), c -> c.getStartScript())
                            .entrySet().stream().findFirst().get().getValue();
                    if (response.getExitStatus() != 0) {
                        throw new RuntimeException("Error starting asd on container: "
                                + container.getName() + "\n" + response);
                    }
                    log.info("Started aerospike on container {}", container.getName());
                } catch (Exception e) {
                    throw new RuntimeException("Error starting aerospike on container: "
                            + container.getName(), e);
                }
                return null;
            });
        });

        // invokeAll waits for every container. Futures are then checked in task order, and the
        // first failure is rethrown wrapping its ExecutionException.
        List<Future<Void>> results = pool.invokeAll(tasks);
        results.forEach(future -> {
            try {
                future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Builds a node's template data in layers, where a later put replaces an earlier key. The
     * layers are getInitialConfig, then client access address and port, helper models, version
     * fields, the fixed keys, the provider output and finally initialConfig. It runs the version
     * script on the node and throws if that script exits nonzero.
     */
    private Map<String, Object> initializeConfig(String clusterId, ConfigProvider aerospikeConfProvider, Map<String, Object> initialConfig, Set<? extends NodeMetadata> allContainers, NodeMetadata container, AerospikeClusterConfig clusterConfig) throws Exception {
        Map<String, Object> data = new HashMap<>();

        data.putAll(getInitialConfig(container, initialConfig, clusterConfig));

        // The version script template needs no data, so it is rendered with an empty map.
        String script = templateProcessor.processTemplate(ASD_VERSION_INTERFACE_SCRIPT, Collections.emptyMap());
        ExecResponse response = runScriptOnAerospike(ImmutableSet.of(container), script, true)
                .entrySet().stream().findFirst().get().getValue();
        if (response.getExitStatus() != 0) {
            throw new RuntimeException("Error finding asd server on container: "
                    + container.getName());
        }
        //we accept raw access only if public port 3000 is exposed.
        List<Port> clientPorts = new ArrayList<>();
        // Uses the first binding of port 3000 as-is. Unlike getClientPorts, the binding IP is not
        // replaced by a public address. With no such binding, both keys are present with null
        // values.
        List<Port> portBindings = containerService.getPortBindings(container);
        portBindings.forEach(port -> {
            if (port.privatePort() == AEROSPIKE_CLIENT_PORT) {
                clientPorts.add(port);
            }
        });
        if (!clientPorts.isEmpty()) {
            Port port = clientPorts.iterator().next();
            data.put("clientAccessAddress", port.ip());
            data.put("clientAccessPort", port.publicPort());
        } else {
            data.put("clientAccessAddress", null);
            data.put("clientAccessPort", null);
        }

        // Exposes the static methods of the two helper classes to templates through FreeMarker
        // static models, looked up by class name.
        BeansWrapper wrapper =
                new BeansWrapperBuilder(Configuration.VERSION_2_3_23).build();
        TemplateHashModel staticModels = wrapper.getStaticModels();
        TemplateHashModel configHelper = (TemplateHashModel) staticModels
                .get("com.aerospike.cirya.aerospike.conf.ServiceConfigHelper");
        data.put("serviceConfigHelper", configHelper);
        TemplateHashModel startParamHelper = (TemplateHashModel) staticModels
                .get("com.aerospike.cirya.aerospike.conf.StartParamsHelper");
        data.put("startParamHelper", startParamHelper);

        //extract version info and default interface from the script output.
        String[] lines = response.getOutput().split("\n");
        // The first output line is the version text. The trimmed second line is the default
        // interface, with "eth0" when there is only one line. Example: "server Community
        // 1.2.3\neth1" gives serverIsCommunity true, serverVersion "1.2.3" (the last
        // space-separated word) and defaultInterface "eth1". Empty output gives empty version
        // strings.
        String versionInfo = lines[0];
        String defaultInterface = lines.length > 1 ? lines[1].trim() : "eth0";
        log.info("Version of aerospike on container: {} is {}", container.getName(), versionInfo);
        boolean isCommunity = false;
        // Any case-sensitive "Community" in the version text marks the server as community;
        // everything else counts as enterprise.
        if (versionInfo.contains("Community")) {
            isCommunity = true;
        }
        String[] versionInfoSplit = versionInfo.split(" ");
        String serverVersion = versionInfoSplit[versionInfoSplit.length - 1];
        // Sorted by id so that every node's template sees the members in the same order.
        data.put("allContainers",
                allContainers.stream().sorted(Comparator.comparing(ComputeMetadata::getId))
                        .collect(Collectors.toList()));
        data.put("versionInfo", versionInfo);
        data.put("serverVersion", serverVersion);
        data.put("serverIsCommunity", isCommunity);
        data.put("serverIsEnterprise", !isCommunity);
        data.put("ciryaContainer", container);
        data.put("defaultInterface", defaultInterface);

        // Fixed keys; preIpv6 is always false.
        ImmutableMap<String, Object> params = (new ImmutableMap.Builder<String, Object>()).put("clusterConfig", clusterConfig).put("preIpv6", false).put("isCommunity", isCommunity).build();
        data.putAll(params);
        if (aerospikeConfProvider != null) {
            ConfigProviderInput input = ConfigProviderInput.builder()
                    .serviceVersion(serverVersion)
                    .initialConfig(initialConfig)
                    .clusterId(clusterId)
                    .containersInCluster(allContainers)
                    .injector(injector)
                    .nodeMetadata(container)
                    .build();

            // Provider output can replace any key set above.
            data.putAll(aerospikeConfProvider.apply(input));
        }
        // initialConfig is applied last, so it overrides computed and provider values. Data is
        // cached for the container only when initialConfig is non-null.
        if (initialConfig != null) {
            data.putAll(initialConfig);

            //we want to reuse this when asd begins after install and copy is complete.
            initialConfigProvider.set(container, data);
        }
        return data;
    }

    /**
     * The install script gets only the installer location.
     */
    private Map<String, Object> getAsdInstallScriptParams() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("archivePath", INSTALLER_PATH);
        return data;
    }

    /**
     * Runs the chosen script with no extra template overrides.
     */
    private Map<? extends NodeMetadata, ExecResponse> runParameterizedCommand(
            Set<? extends NodeMetadata> nodes,
            Function<AerospikeClusterConfig, String> function
    ) {
        return runParameterizedCommand(nodes, function, null);
    }

    private Map<? extends NodeMetadata, ExecResponse> runParameterizedCommand(
            Set<? extends NodeMetadata> nodes,
            Function<AerospikeClusterConfig, String> configToCommand,
            Map<String, Object> overrides
    ) {
        // Reassigns the parameter, so everything below sees only running containers.
        nodes = containerService.getStatus(nodes).entrySet()
                .stream()
                .filter(e -> Status.RUNNING.equals(e.getValue()))
                .map(e -> e.getKey())
                .collect(Collectors.toSet());

        Map<NodeMetadata, ExecResponse> responses = new ConcurrentHashMap<>();
        Map<AerospikeClusterConfig, Set<? extends NodeMetadata>> groups = groupNodesByConfig(nodes);
        ForkJoinPool pool = ForkJoinPool.commonPool();
        groups.entrySet().parallelStream().forEach(entry -> {
            AerospikeClusterConfig config = entry.getKey();
            Set<? extends NodeMetadata> nodeGroup = entry.getValue();
            String commandOrFile = configToCommand.apply(config);
            List<Callable<Void>> tasks = new ArrayList<>();
            nodeGroup.stream().forEach(node -> {
                tasks.add(() -> {
                    Map<String, Object> nodeInitialConfig = getConfParams(node, overrides, config);
                    try {
                        String script = null;
                        if (!StringUtils.isBlank(commandOrFile)) {
                            if (commandOrFile.trim().startsWith("file://")) {
                                script = templateProcessor.processTemplate(commandOrFile.replaceAll("^\\s*file://", ""), nodeInitialConfig);
                            } else {
                                script = templateProcessor.processTemplateString(commandOrFile, nodeInitialConfig);
                            }
                        }
                        if (!StringUtils.isBlank(script)) {
                            responses.putAll(runScriptOnAerospike(ImmutableSet.of(node), script, true));
                        } else {
                            responses.put(node, new ExecResponse("", "", 0));
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                });
            });
            // Any task exception is rethrown as a RuntimeException, which ends the whole call.
            pool.invokeAll(tasks).forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            });
        });
        return responses;
    }

    /**
     * Groups containers by NodeMetadata group. The raw cast is needed because the map's value type
     * is a wildcard set.
     */
    public Map<String, Set<? extends NodeMetadata>> groupContainersByGroup(Set<? extends NodeMetadata> containers) {
        Map<String, Set<? extends NodeMetadata>> groupedContainers = new HashMap<>();
        for (NodeMetadata container : containers) {
            String group = container.getGroup();
            if (!groupedContainers.containsKey(group)) {
                groupedContainers.put(group, new HashSet<>());
            }
            ((Set<NodeMetadata>) groupedContainers.get(group)).add(container);
        }
        return groupedContainers;
    }

    /**
     * Layers the template data, with a later layer winning: cluster params, then
     * GenericHelperProvider output, then the paramsProvider script's "params", then overrides,
     * then fixed keys. Example: params x=1, script x=2, overrides x=3 gives x=3. The fixed keys
     * self, isContainer, isRaw and startParamHelper are put last, so nothing can replace them.
     */
    private Map<String, Object> getInitialConfig(NodeMetadata node,
                                                 Map<String, Object> overrides,
                                                 AerospikeClusterConfig clusterConfig) throws TemplateModelException {
        //get initial config based on static config specified.
        Map<String, Object> nodeInitialConfig = new HashMap<>(clusterConfig.getParams());

        //get initial config bases on service specific implicit logic
        GenericHelperProvider genericConfigProvider = new GenericHelperProvider();
        // A new provider is created on every call.
        if (genericConfigProvider != null) {
            ConfigProviderInput input = ConfigProviderInput.builder()
                    .injector(injector)
                    .nodeMetadata(node)
                    .build();
            nodeInitialConfig.putAll(genericConfigProvider.apply(input));
        }
        //finally get initial config from a script provider.
        if (!StringUtils.isBlank(clusterConfig.getParamsProvider())) {
            // Evaluates the script text with the bindings in engine scope and reads the variable
            // "params" back from the same context. The engine goes back to the pool in finally,
            // even on failure. A missing or non-map "params" throws, and the catch wraps that
            // exception again.
            ScriptEngine scriptEngine = null;
            try {
                scriptEngine = scriptEnginePool.borrowObject();
                Bindings scriptBindings = getScriptBindings(node, nodeInitialConfig);

                ScriptContext context = new SimpleScriptContext();
                context.setBindings(scriptBindings, ScriptContext.ENGINE_SCOPE);
                scriptEngine.eval(clusterConfig.getParamsProvider(), context);
                Object result = context.getAttribute("params");
                if (!applyScriptResult(result, nodeInitialConfig)) {
                    throw new RuntimeException("please set a variable \"params\" to a dictionary in paramsProvider jython script.");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (scriptEngine != null) {
                    scriptEnginePool.returnObject(scriptEngine);
                }
            }
        }
        //now apply any remaining overrides.
        if (overrides != null && !overrides.isEmpty()) {
            nodeInitialConfig.putAll(overrides);
        }

        // isContainer is always the negation of isRaw for the node.
        nodeInitialConfig.put("self", node);
        nodeInitialConfig.put("isContainer", !containerService.isRaw(node));
        nodeInitialConfig.put("isRaw", containerService.isRaw(node));
        BeansWrapper wrapper =
                new BeansWrapperBuilder(Configuration.VERSION_2_3_23).build();
        TemplateHashModel staticModels = wrapper.getStaticModels();
        TemplateHashModel startParamHelper = (TemplateHashModel) staticModels
                .get(StartParamsHelper.class.getCanonicalName());
        nodeInitialConfig.put("startParamHelper", startParamHelper);
        return nodeInitialConfig;
    }

    /**
     * Starts from the data cached at server start and overlays freshly built values, so fresh keys
     * win over cached ones.
     */
    private Map<String, Object> getConfParams(NodeMetadata node, Map<String, Object> overrides, AerospikeClusterConfig clusterConfig) throws TemplateModelException {
        //get initial config when container was started
        Map<String, Object> nodeInitialConfig = initialConfigProvider.get(node);
        nodeInitialConfig.putAll(getInitialConfig(node, overrides, clusterConfig));
        return nodeInitialConfig;
    }

    /**
     * Uses each node's group as its cluster id, so a node whose group is not an Aerospike cluster
     * makes getAerospikeClusterConfig throw. Example: nodes in groups c1, c1 and c2 give two
     * entries, keyed by config object through its equals and hashCode.
     */
    private Map<AerospikeClusterConfig, Set<? extends NodeMetadata>> groupNodesByConfig(Set<? extends NodeMetadata> nodes) {
        Map<AerospikeClusterConfig, Set<? extends NodeMetadata>> clusterIdGroups = new HashMap<>();
        for (NodeMetadata nodeMetadata : nodes) {
            String clusterId = nodeMetadata.getGroup();
            //the node group is the cluster id, so nodes are grouped by their common cluster config object.
            AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
            if (!clusterIdGroups.containsKey(clusterConfig)) {
                clusterIdGroups.put(clusterConfig, new HashSet<>());
            }
            ((Set<NodeMetadata>) clusterIdGroups.get(clusterConfig)).add(nodeMetadata);
        }
        return clusterIdGroups;
    }

    /**
     * The order matters. Containers are created with the server label so that
     * startAerospikeServer's member lookup finds them. Install, file copy and template rendering
     * must finish before the start script runs. Each step throws on the first failing container.
     */
    @Override
    public Set<? extends NodeMetadata> launchAerospikeContainers(
            String clusterId,
            int n,
            String aerospikeConfTemplate,
            ConfigProvider aerospikeConfProvider,
            Map<String, Object> initialConfig
    ) throws Exception {
        AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
        // The container group comes from getConfigGroup, and the cluster's environment is passed
        // at creation.
        Set<? extends NodeMetadata> containers
                = containerService.launchContainers(
                clusterId,
                n,
                getConfigGroup(clusterId),
                ImmutableMap.of(CIRYA_TYPE_LABEL, AEROSPIKE_SERVER_TYPE),
                clusterConfig.getEnv());
        installAerospikeServer(clusterId, containers, clusterConfig.getArchivePath());
        copyFilesFromConf(clusterId, containers);
        processTemplatesFromConf(clusterId, containers, initialConfig);
        startAerospikeServer(containers, clusterId, aerospikeConfTemplate, aerospikeConfProvider, initialConfig);
        return containers;
    }

    /**
     * Each configured template name maps to a destination path on the node; with no templates it
     * returns at once. Per node, in parallel, the data is built once, then each template is
     * rendered to a string and copied as file content.
     */
    private void processTemplatesFromConf(String clusterId, Set<? extends NodeMetadata> nodes, Map<String, Object> overrides) throws Exception {
        AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
        Map<String, String> templates = clusterConfig.getTemplates();
        if(templates.isEmpty()) {
            return;
        }
        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<>();
        nodes.stream().forEach(node -> {
            tasks.add(() -> {
                try {
                    Map<String, Object> nodeInitialConfig = getConfParams(node, overrides, clusterConfig);
                    for (String confTemplate : templates.keySet()) {
                        StringWriter writer = new StringWriter();
                        try {
                            templateProcessor.processTemplate(confTemplate, nodeInitialConfig, writer);

                            String destPath = templates.get(confTemplate);
                            // The supplier builds a new stream from the rendered text each time it
                            // is called.
                            containerService.copyContent(ImmutableSet.of(node), () -> new ByteArrayInputStream(writer.toString().getBytes()), destPath, true);
                        } finally {
                            if (writer != null) {
                                writer.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Error processing template on container: "
                            + node.getName(), e);
                }
                return null;
            });
        });
        List<Future<Void>> results = pool.invokeAll(tasks);
        results.forEach(future -> {
            try {
                future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        log.debug("copied generated config files to {}", nodes);
    }

    /**
     * Stops the server (or aborts it when abortAsd is set), reinstalls only when an archive path
     * is given, copies files, then renders and starts with cluster params overlaid by
     * initialConfig. Because that merged map is non-null, startAerospikeServer always re-caches
     * each node's data.
     */
    @Override
    public void reConfigStartAsds(Set<? extends NodeMetadata> nodes,
                                  String clusterId,
                                  boolean abortAsd,
                                  String aerospikeConfTemplate,
                                  ConfigProvider aerospikeConfProvider,
                                  Map<String, Object> initialConfig,
                                  String clArchivePath) throws Exception {
        // abortAsd selects the abort script. Otherwise stopAsd stops only nodes whose is-running
        // check passes.
        if (abortAsd) {
            abortAsd(nodes);
        } else {
            stopAsd(nodes);
        }
        if (!StringUtils.isBlank(clArchivePath)) {
            installAerospikeServer(clusterId, nodes, clArchivePath);
        }
        copyFilesFromConf(clusterId, nodes);
        Map<String, Object> confParams = new HashMap<>(getAerospikeClusterConfig(clusterId).getParams());
        if (initialConfig != null) {
            confParams.putAll(initialConfig);
        }
        processTemplatesFromConf(clusterId, nodes, confParams);
        startAerospikeServer(nodes, clusterId, aerospikeConfTemplate, aerospikeConfProvider, confParams);
    }

    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScriptOnAerospike(
            Set<? extends NodeMetadata> containers,
            String script,
            boolean runAsRoot
    ) throws Exception {
        // Delegates each script run to the container service.
        return containerService.runScript(containers, script, runAsRoot);
    }

    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScriptOnAllAerospike(
            String clusterId,
            String script,
            boolean runAsRoot
    ) throws Exception {
        // Paused containers are excluded (false).
        Set<? extends NodeMetadata> nodes = getAerospikeContainers(clusterId, false);
        return runScriptOnAerospike(nodes, script, runAsRoot);
    }

    @Override
    public void setDynamicConfig(NodeMetadata node, String context, Map<String, String> config) {
        List<Port> portBindings = containerService.getPortBindings(node);
        //we accept raw access only if public port 3000 is exposed.
        Set<Port> clientPorts = new HashSet<>();
        portBindings.forEach(port -> {
            if (port.privatePort() == AEROSPIKE_CLIENT_PORT) {
                clientPorts.add(port);
            }
        });
        if (clientPorts.isEmpty()) {
            throw new RuntimeException("Could not get public port for node " + node.getId());
        }
        String hostName = clientPorts.iterator().next().ip();
        int port = clientPorts.iterator().next().publicPort();
        InetSocketAddress address = new InetSocketAddress(hostName, port);
        Connection connection = new Connection(address, DEFAULT_TIMEOUT);
        try {
            for (Entry<String, String> configEntry : config.entrySet()) {
                StringBuilder sb = new StringBuilder("set-config:context=");
                sb.append(context);
                sb.append(';');
                sb.append(configEntry.getKey());
                sb.append('=');
                sb.append(configEntry.getValue());
                sb.append(';');
                Info info = new Info(connection, sb.toString());
                NameValueParser parser = info.getNameValueParser();
                String error = null;
                // Scans every name in the response; one named "error" marks the request as failed.
                while (parser.next()) {
                    String name = parser.getName();
                    if (name.equals("error")) {
                        error = "error";
                    }
                }
                if (error != null) {
                    throw new AerospikeException("Config set failed for node: " + node.getName());
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Start all Aerospike servers in the given set.
     *
     * @return set of containers where asd is already running.
     */
    @Override
    public Set<? extends NodeMetadata> startAsds(Set<? extends NodeMetadata> nodes) throws Exception {
        // Runs the start script only on nodes whose is-running check failed. isAsdRunning has an
        // entry for every input node, so the unboxing never sees null. Any nonzero start exit
        // throws.
        Map<? extends NodeMetadata, Boolean> nodesStatus = isAsdRunning(nodes);
        Set<? extends NodeMetadata> selectedNodes = nodes.stream().filter(n -> !nodesStatus.get(n).booleanValue()).collect(Collectors.toSet());
        Map<? extends NodeMetadata, ExecResponse> responses = runParameterizedCommand(selectedNodes, c -> c.getStartScript());
        responses.forEach((container, response) -> {
            if (response.getExitStatus() != 0) {
                throw new RuntimeException("Error starting asd on container: "
                        + container.getName() + "\n" + response);
            }
        });

        // The result is the input minus the started nodes, which are the nodes that were already
        // running.
        Set<? extends NodeMetadata> nopNodes = new HashSet<>(nodes);
        nopNodes.removeAll(selectedNodes);
        return nopNodes;
    }

    @Override
    public Set<? extends NodeMetadata> startAsds(Set<? extends NodeMetadata> nodes, Map<String, Object> startParams) throws Exception {
        Map<? extends NodeMetadata, Boolean> nodesStatus = isAsdRunning(nodes);
        Set<? extends NodeMetadata> selectedNodes = nodes.stream().filter(n -> !nodesStatus.get(n).booleanValue()).collect(Collectors.toSet());
        Map<? extends NodeMetadata, ExecResponse> responses = runParameterizedCommand(selectedNodes, c -> c.getStartScript(), startParams);
        responses.forEach((container, response) -> {
            if (response.getExitStatus() != 0) {
                throw new RuntimeException("Error starting asd on container: "
                        + container.getName() + "\n" + response);
            }
        });
        Set<? extends NodeMetadata> nopNodes = new HashSet<>(nodes);
        nopNodes.removeAll(selectedNodes);
        return nopNodes;
    }

    @Override
    public void stopAsd(Set<? extends NodeMetadata> nodes) throws Exception {
        Map<? extends NodeMetadata, Boolean> nodesStatus = isAsdRunning(nodes);
        Set<? extends NodeMetadata> selectedNodes = nodes.stream().filter(n -> nodesStatus.get(n).booleanValue()).collect(Collectors.toSet());
        runParameterizedCommand(selectedNodes, c -> c.getStopScript());
    }

    /**
     * Lowercased to build the info command name, for example roster-add.
     */
    private enum RosterOpType {
        ADD, SET, REMOVE
    }

    @Override
    public String rosterAdd(String clusterId, String namespace, Set<? extends NodeMetadata> rosterEntries) throws Exception {
        return rosterOp(RosterOpType.ADD, clusterId, namespace, rosterEntries);
    }

    @Override
    public String rosterSet(String clusterId,
                            String namespace,
                            Set<? extends NodeMetadata> roster) throws Exception {
        return rosterOp(RosterOpType.SET, clusterId, namespace, roster);
    }

    @Override
    public String rosterRemove(String clusterId, String namespace, Set<? extends NodeMetadata> roster) throws Exception {
        return rosterOp(RosterOpType.REMOVE, clusterId, namespace, roster);
    }

    @Override
    public Map<? extends NodeMetadata, String> tailLogs(Set<? extends NodeMetadata> nodes, String source, int n) throws Exception {
        // Runs without root. Example: n=50 and source /var/log/x.log run "tail -50
        // /var/log/x.log". The source is inserted unquoted, and each node maps to its output.
        return runScriptOnAerospike(nodes, "tail -" + n + " " + source, false)
                .entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(),
                        e -> e.getValue().getOutput()));
    }

    @Override
    public void verifyAerospikeCluster(String clusterId) throws Exception {
        // Uses the configured template, with no provider and no initialConfig.
        verifyAerospikeCluster(clusterId, getAerospikeClusterConfig(clusterId).getAerospikeConfTemplate(), null, null);
    }

    @Override
    public void verifyAerospikeCluster(
            String clusterId,
            String aerospikeConfTemplate,
            ConfigProvider aerospikeConfProvider,
            Map<String, Object> initialConfig
    ) throws Exception {
        // Only nodes whose is-running check fails are rebuilt, and containers not in RUNNING
        // status count among them. With all nodes running, it returns without doing anything.
        Map<? extends NodeMetadata, Boolean> nodeStatus = isAsdRunning(getAerospikeContainers(clusterId));
        Set<? extends NodeMetadata> faultyContainers = nodeStatus.entrySet().stream().filter(e -> !e.getValue()).map(e -> e.getKey()).collect(Collectors.toSet());
        if (faultyContainers.isEmpty()) {
            return;
        }
        log.info("Found containers without aerospike running. Fixing {}", faultyContainers);
        // A null archive path skips the download, so only the install script runs against
        // INSTALLER_PATH.
        installAerospikeServer(clusterId, faultyContainers, null);
        copyFilesFromConf(clusterId, faultyContainers);
        processTemplatesFromConf(clusterId, faultyContainers, initialConfig);
        startAerospikeServer(faultyContainers, clusterId, aerospikeConfTemplate, aerospikeConfProvider, initialConfig);
    }

    /**
     * Rebuilds the template data for every container, grouped by cluster id. Cluster params act as
     * initialConfig, so the data is re-cached in the initial-config provider. The member list is
     * only that cluster's containers from the input. The version script still runs on each node.
     */
    @Override
    public void resetConfigParams(Set<? extends NodeMetadata> containersAll) {

        Map<String, ? extends List<? extends NodeMetadata>> clusterToContainers =
                containersAll.stream().collect(Collectors.groupingBy(NodeMetadata::getGroup));

        clusterToContainers.forEach((clusterId, containers) -> {
            try {
                AerospikeClusterConfig clusterConfig = getAerospikeClusterConfig(clusterId);
                containers.parallelStream().forEach(container -> {
                    try {
                        initializeConfig(clusterId, null, clusterConfig.getParams(),
                                new HashSet<>(containers),
                                container, clusterConfig);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private Set<? extends NodeMetadata> retainServerContainers(Set<? extends NodeMetadata> containers) {
        // A LinkedHashSet keeps the order in which the container service returned the containers.
        return containers.stream().filter(c -> AEROSPIKE_SERVER_TYPE.equals(containerService.getLabels(c).get(CIRYA_TYPE_LABEL)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
