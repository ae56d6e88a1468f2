/*
 * Runs a Docker swarm on one pool of infrastructure nodes: a single node tagged as swarm manager
 * plus worker nodes, each prepared by rendering a shell-script template and running it as root
 * through the infrastructure service. Node health is judged by running an inspect script and
 * parsing the key=value lines of its output, with the manager held to the stricter checks plus all
 * worker checks. The manager is looked up by tag on each call and is the hub for everything else:
 * its public address forms the registry and service endpoint, and image pulls and builds run on
 * it. Launching and repairing nodes happen under capacityLock; checkFixContainerSetup checks the
 * infrastructure, then calls ensureMinWorkers, and only then inspects and re-initialises bad
 * nodes, because it needs the manager to exist.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.compute.options.DockerTemplateOptions;
import org.jclouds.json.internal.GsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerSwarmPoolContainerService extends DockerPoolContainerService {

    private static final Logger log = LoggerFactory.getLogger(DockerSwarmPoolContainerService.class);

    private static final String NETWORK_CREATE_SCRIPT_TEMPLATE = "/create-docker-network.sh.ftl";
    private static final String REGISTER_IMAGE_TEMPLATE = "/register-image.sh.ftl";
    private static final String SWARM_MANAGER_INIT_SCRIPT_TEMPLATE = "/swarm-manager-init.sh.ftl";
    private static final int SWARM_MANAGER_PORT = 4000;
    private static final String SWARM_MANAGER_TAG = "swarm-manager";
    private static final String SWARM_WORKER_TAG = "swarm-worker";
    private static final String SWARM_WORKER_INIT_SCRIPT_TEMPLATE = "/swarm-worker-init.sh.ftl";

    /**
     * Serialises node launching, repair and manager lookup; Java monitors are reentrant, so
     * methods that already hold it can still call getSwarmManagerNode.
     */
    private final Object capacityLock = new Object();

    private final TemplateProcessor templateProcessor;
    private final String pool;
    private final InfrastructureService infrastructureService;
    private final ContainerPoolConfig containerPoolConfig;

    @Inject
    public DockerSwarmPoolContainerService(@Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath,
            ContainerConfig containerConfig, GsonWrapper gsonWrapper, TemplateProcessor templateProcessor,
            InfrastructureService infrastructureService, ConfigGroupTagger configGroupTagger, @Assisted String pool,
            @Assisted ContainerPoolConfig containerPoolConfig) {
        super(configFilePath, containerConfig, gsonWrapper, templateProcessor, infrastructureService, configGroupTagger,
                pool, containerPoolConfig);
        // The dependencies are also kept here because this class calls them directly, besides
        // passing them to the superclass.
        this.templateProcessor = templateProcessor;
        this.pool = pool;
        this.containerPoolConfig = containerPoolConfig;
        this.infrastructureService = infrastructureService;
    }

    /**
     * Gets the swarm manager initialization script.
     * 
     * @param nodeMetadata
     *            - the node metadata for the node
     * @return
     * @throws Exception
     */
    private String getSwarmManagerInitScript(NodeMetadata nodeMetadata) throws Exception {
        // Builds the template model from the port, the registries (pool ones plus the manager's
        // own registry), the node's sole private address, the adjusted MTU and the whole pool
        // config.
        Map<String, Object> data = new HashMap<>();
        data.put("swarmPort", SWARM_MANAGER_PORT + "");
        Set<String> registries = getConfiguredRegistries(nodeMetadata);
        data.put("dockerRegistries", registries);
        // Guava's getOnlyElement throws unless the node has exactly one private address, so nodes
        // with several private addresses cannot be initialised here.
        data.put("selfIp", Iterables.getOnlyElement(nodeMetadata.getPrivateAddresses()));
        // The MTU handed to the script is the pool MTU less 90; a configured 1500 gives 1410.
        int mtu = containerPoolConfig.getMtu() - 90;
        data.put("mtu", mtu);
        data.put("config", containerPoolConfig);
        return templateProcessor.processTemplate(SWARM_MANAGER_INIT_SCRIPT_TEMPLATE, data);
    }

    /**
     * Gets the worker initialization script.
     * 
     * @param nodeMetadata
     *            - the node to install on
     * @param swarmManagerNode
     *            - the swarm manager node
     * @return
     * @throws Exception
     */
    private String getSwarmWorkerInitScript(NodeMetadata nodeMetadata, NodeMetadata swarmManagerNode) throws Exception {
        // Unlike the manager model, this one carries the manager's IP for joining, no config
        // object, and registries derived from the manager node rather than from this node.
        Map<String, Object> data = new HashMap<>();
        data.put("swarmPort", SWARM_MANAGER_PORT + "");
        // Takes the first private address the manager reports; with several, the iteration order
        // of that set decides which one is used.
        data.put("managerIp", swarmManagerNode.getPrivateAddresses().iterator().next());
        Set<String> registries = getConfiguredRegistries(swarmManagerNode);
        data.put("dockerRegistries", registries);
        data.put("selfIp", Iterables.getOnlyElement(nodeMetadata.getPrivateAddresses()));
        int mtu = containerPoolConfig.getMtu() - 90;
        data.put("mtu", mtu);
        return templateProcessor.processTemplate(SWARM_WORKER_INIT_SCRIPT_TEMPLATE, data);
    }

    /**
     * Validates the docker swarm environment setup by the supplied swarm manager.
     * 
     * @param swarmManagerNode
     * @param swarmNode
     * @return
     * @throws Exception
     */
    private boolean validateSwarmWorkerSetup(NodeMetadata swarmManagerNode, NodeMetadata swarmNode) throws Exception {
        // The manager counts as valid if the worker reports any of its private or public
        // addresses.
        Set<String> swarmManagerNodeIps = new HashSet<>();
        swarmManagerNodeIps.addAll(swarmManagerNode.getPrivateAddresses());
        swarmManagerNodeIps.addAll(swarmManagerNode.getPublicAddresses());
        Set<String> configuredRegistries = getConfiguredRegistries(swarmManagerNode);
        String script = templateProcessor.processTemplate("docker-setup-inspect.sh.ftl", Collections.emptyMap());
        List<NodeMetadata> badNodes = new ArrayList<>();
        // Runs the inspect script on this one node only; a nonzero exit status or a failed output
        // check marks it bad, and exceptions escape the lambda wrapped in RuntimeException.
        infrastructureService.runScript(ImmutableSet.of(swarmNode), script, true).forEach((node, response) -> {
            try {
                if (response.getExitStatus() != 0 || !swarmNodeInspectValidate(response.getOutput(),
                        swarmManagerNodeIps, configuredRegistries)) {
                    badNodes.add(node);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return badNodes.isEmpty();
    }

    /**
     * Gets the docker repositories set up on this pools infrastructure.
     * 
     * @param swarmManagerNode
     * @return
     * @throws Exception
     */
    private Set<String> getConfiguredRegistries(NodeMetadata swarmManagerNode) throws Exception {
        // Copies the configured list so that adding the swarm registry does not change the pool
        // config; duplicates collapse in the set.
        Set<String> registries = new HashSet<>(containerPoolConfig.getDockerRegistries());
        registries.add(getSwarmRegistry(swarmManagerNode));
        return registries;
    }

    /**
     * Validates the specified docker inspect output as set up as a docker swarm worker node.
     * 
     * @param output
     *            - the docker inspect output
     * @param swarmManagerIps
     *            - the ips of the swarm manager node
     * @param configuredRegistries
     *            - the set of docker registries configured for the infrastructure
     * @return
     */
    private boolean swarmNodeInspectValidate(String output, Set<String> swarmManagerIps,
            Set<String> configuredRegistries) {
        // check for swarm join
        if (!output.contains("swarm join")) {
            return false;
        }
        // check for swarm ip variable
        if (!output.contains("swarmManagerIp=")) {
            return false;
        }
        // check that swarm ip matches expected value
        String swarmManagerIp = output.replaceAll("(?s).*swarmManagerIp=", "").replaceAll("[\r\n]+.*", "");
        if (!swarmManagerIps.contains(swarmManagerIp)) {
            return false;
        }
        // check for self ips variable
        if (!output.contains("selfIps=")) {
            return false;
        }
        // check that self ips match.
        Set<String> selfIps = Sets.newHashSet(
                output.replaceAll("(?s).*selfIps=", "").replaceAll("[\r\n]+.*", "").split("\\s"));
        if (!output.contains("swarmAdvertisedIp=")) {
            return false;
        }
        String swarmAdvertisedIp = output.replaceAll("(?s).*swarmAdvertisedIp=", "").replaceAll("[\r\n]+.*", "");
        if (!selfIps.contains(swarmAdvertisedIp)) {
            return false;
        }
        // check that number of weave peers is not less than number of workers
        if (!output.contains("weavePeers=")) {
            return false;
        }
        String weavePeersStr = output.replaceAll("(?s).*weavePeers=", "").replaceAll("[\r\n]+.*", "");
        // A non-numeric or empty count fails the check here before parseInt could throw.
        if (!weavePeersStr.matches("\\d+")) {
            return false;
        }
        int weavePeers = Integer.parseInt(weavePeersStr.trim());
        // The peer count is compared with the configured worker count; with numWorkers 3, a report
        // of 2 fails and 3 or more passes.
        if (weavePeers < containerPoolConfig.getNumWorkers()) {
            return false;
        }
        // check that configured registries are set
        if (!output.contains("registriesString=")) {
            return false;
        }
        String registriesString = output.replaceAll("(?s).*registriesString=", "").replaceAll("[\r\n]+.*", "");
        // Each "--insecure-registry value" match contributes its value; for "--insecure-registry
        // R1 --insecure-registry R2" the set is {R1, R2}. The node may list extra registries, but
        // it must list every configured one.
        Pattern registryPattern = Pattern.compile("(--insecure-registry\\s+[^\\s]+)");
        Matcher matcher = registryPattern.matcher(registriesString);
        Set<String> actualRegistries = new HashSet<>();
        while (matcher.find()) {
            actualRegistries.add(matcher.group(1).split("\\s+")[1]);
        }
        if (!actualRegistries.containsAll(configuredRegistries)) {
            return false;
        }

        return true;
    }

    /**
     * Validates the specified docker inspect output as set up as a docker swarm manager node.
     * 
     * @param output
     *            - the docker inspect output
     * @param swarmManagerIps
     *            - the ips of the swarm manager node
     * @param configuredRegistries
     *            - the set of docker registries configured for the infrastructure
     * @return
     */
    private boolean swarmManagerInspectValidate(String output, Set<String> swarmManagerIps,
            Set<String> configuredRegistries) {
        // Check for swarm initialization
        if (!output.contains("swarm manage")) {
            return false;
        }
        // Check for listening ip for consul
        if (!output.contains("consulListeningIp=")) {
            return false;
        }
        // Check that the consul listening ip belongs to the swarm manager
        String consulListeningIp = output.replaceAll("(?s).*consulListeningIp=", "").replaceAll("[\r\n]+.*", "");
        if (!swarmManagerIps.contains(consulListeningIp)) {
            return false;
        }
        // Check for registry container
        if (containerPoolConfig.isRunDockerRegistry()) {
            if (!output.contains("cirya-registry")) {
                return false;
            }
            if (!output.matches("(?s).*registryPorts=\\s*\"HostPort\":\\s*\""
                    + containerPoolConfig.getDockerRegistryPort() + "\".*")) {
                return false;
            }
        }
        // The manager must also pass all worker checks, so its output needs the swarm join, self
        // IP, weave peer and registry lines as well.
        return swarmNodeInspectValidate(output, swarmManagerIps, configuredRegistries);
    }

    /**
     * Validates that the specified node is set up as the swarm manager node.
     * 
     * @param swarmManagerNode
     * @return
     * @throws Exception
     */
    private boolean validateSwarmManagerSetup(NodeMetadata swarmManagerNode) throws Exception {
        // Same flow as validateSwarmWorkerSetup, but checks the manager node against the manager
        // rules.
        Set<String> swarmManagerNodeIps = new HashSet<>();
        swarmManagerNodeIps.addAll(swarmManagerNode.getPrivateAddresses());
        swarmManagerNodeIps.addAll(swarmManagerNode.getPublicAddresses());
        Set<String> configuredRegistries = getConfiguredRegistries(swarmManagerNode);
        String script = templateProcessor.processTemplate("docker-setup-inspect.sh.ftl", Collections.emptyMap());
        List<NodeMetadata> badNodes = new ArrayList<>();
        infrastructureService.runScript(ImmutableSet.of(swarmManagerNode), script, true).forEach((node, response) -> {
            try {
                if (response.getExitStatus() != 0 || !swarmManagerInspectValidate(response.getOutput(),
                        swarmManagerNodeIps, configuredRegistries)) {
                    badNodes.add(node);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return badNodes.isEmpty();
    }

    @Override
    protected void ensureMinWorkers() throws Exception {
        synchronized (capacityLock) {
            // When no node carries the manager tag, exactly one is launched with that tag and
            // initialised unless the inspect script shows it is already a valid manager.
            if (!getSwarmManagerNode().isPresent()) {
                Set<? extends NodeMetadata> nodes = infrastructureService.launchNodes(pool,
                        ImmutableSet.of(SWARM_MANAGER_TAG), Collections.emptyMap(), 1);
                if (!validateSwarmManagerSetup(nodes.iterator().next())) {
                    // Set up the swarm manager
                    String swarmManagerScript = getSwarmManagerInitScript(Iterables.getOnlyElement(nodes));
                    log.info("Setting up docker swarm manager on node {}", Iterables.getOnlyElement(nodes).getName());
                    infrastructureService.runScript(nodes, swarmManagerScript, true);
                }
            }
            // The shortfall is the configured worker count minus every node the infrastructure
            // counts in the pool; with numWorkers 4 and two nodes present, two workers are
            // launched, and a zero or negative value launches none.
            int toCreate = containerPoolConfig.getNumWorkers() - infrastructureService.getNodeCount(pool);
            // Optional.get throws NoSuchElementException here if the manager launch above produced
            // no tagged node.
            NodeMetadata swarmManagerNode = getSwarmManagerNode().get();
            // create missing swarm workers in parallel
            if (toCreate > 0) {
                ForkJoinPool threadPool = ForkJoinPool.commonPool();
                List<Callable<Void>> tasks = new ArrayList<>();
                Set<? extends NodeMetadata> nodes = infrastructureService.launchNodes(pool,
                        ImmutableSet.of(SWARM_WORKER_TAG), Collections.emptyMap(), toCreate);
                nodes.stream().forEach((node) -> {
                    // Workers that already pass validation are skipped; if validation itself
                    // throws, the exception is swallowed and the node is set up anyway.
                    try {
                        if (validateSwarmWorkerSetup(swarmManagerNode, node)) {
                            return;
                        }
                    } catch (Exception e1) {
                        // a failed validation means the node still needs to be set up
                    }
                    tasks.add(() -> {
                        try {
                            // Need to configure the node
                            String workerScript = getSwarmWorkerInitScript(node, swarmManagerNode);
                            log.info("Setting up docker swarm on node {}", node.getName());
                            infrastructureService.runScript(ImmutableSet.of(node), workerScript, true);
                            return null;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });

                });
                // invokeAll waits for all setup tasks on the common ForkJoinPool; get rethrows the
                // first failed task, in task order, as a RuntimeException.
                threadPool.invokeAll(tasks).forEach(f -> {
                    try {
                        f.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                });
                // Newly launched workers add a fixed ten-second pause, still holding capacityLock,
                // before the method returns.
                Thread.sleep(10000);
            }
        }
    }

    @Override
    protected String getDockerServiceEndpoint() throws Exception {
        String swarmIp = getSwarmManagerNode().get().getPublicAddresses().iterator().next();
        return "http://" + swarmIp + ":" + SWARM_MANAGER_PORT;
    }

    @Override
    protected DockerTemplateOptions addDockerNetwork(DockerTemplateOptions dto,
            ContainerConfigGroup configGroupOptions) {
        return dto.networkMode(configGroupOptions.getNetworkName());
    }

    @Override
    public void registerImage(String name, File dockerFile, File dockerFolder) throws Exception {
        // Resolves the registry from the manager's public address; with no manager, Optional.get
        // throws before anything is copied.
        registerImage(name, dockerFile, dockerFolder, getSwarmRegistry(getSwarmManagerNode().get()));
    }

    @Override
    public void registerImage(String name, File dockerFile, File dockerFolder, String registry) throws Exception {
        // If no manager exists, this overload does nothing and raises no error.
        getSwarmManagerNode().ifPresent((node) -> {
            try {
                ImmutableSet<NodeMetadata> swarmManagerNodes = ImmutableSet.of(node);
                Random random = new Random();
                // Random suffixes keep concurrent registrations from overwriting each other's
                // files in /tmp on the manager; nextInt may be negative, which only adds a minus
                // sign to the name.
                String dockerFilePath = "/tmp/cirya-tempDockerfile" + random.nextInt();
                infrastructureService.copyFile(swarmManagerNodes, dockerFile, dockerFilePath, true);
                String dockerFolderPath = null;
                if (dockerFolder != null) {
                    String destFolder = "/tmp/cirya-dockercontext" + random.nextInt();
                    infrastructureService.copyDir(swarmManagerNodes, dockerFolder, destFolder, true);
                    // The template receives the copied folder as destFolder plus the source
                    // folder's own name, so a folder "ctx" copied to "/tmp/cirya-dockercontext7"
                    // is passed as "/tmp/cirya-dockercontext7/ctx"; without a folder the value
                    // stays null.
                    dockerFolderPath = destFolder + "/" + dockerFolder.getName();
                }
                String dockerFileUri = "file://" + dockerFilePath;
                Map<String, Object> data = new HashMap<>();
                data.put("uri", dockerFileUri);
                data.put("dockerFolder", dockerFolderPath);
                data.put("registry", registry);
                // "[cirya-registry]/app:1" is built as "/app:1", the image that normalizeImageName pulls.
                data.put("imageName", normalizeBuildImageName(name.trim().replaceFirst("^" + Pattern.quote("[cirya-registry]/"), "/")));
                String script = templateProcessor.processTemplate(REGISTER_IMAGE_TEMPLATE, data);
                // Only one response is expected because the script runs on the manager alone; a
                // nonzero exit becomes an exception carrying stderr and stdout, and checked
                // failures are wrapped in RuntimeException.
                ExecResponse response = infrastructureService.runScript(swarmManagerNodes, script, true).values()
                        .iterator().next();
                if (response.getExitStatus() != 0) {
                    throw new RuntimeException(String.format("Stderr:%s\nStdout:%s\n", response.getError(),
                            response.getOutput()));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void checkFixContainerSetup() throws Exception {
        synchronized (capacityLock) {
            // ensure infrastructure nodes
            infrastructureService.checkFixInfrastructureSetup();
            ensureMinWorkers();
            List<NodeMetadata> badNodes = new ArrayList<>();
            // ensureMinWorkers has just created the manager if it was missing, so get here relies
            // on that call.
            NodeMetadata swarmManagerNode = getSwarmManagerNode().get();
            Set<String> swarmManagerNodeIps = new HashSet<>();
            swarmManagerNodeIps.addAll(swarmManagerNode.getPrivateAddresses());
            swarmManagerNodeIps.addAll(swarmManagerNode.getPublicAddresses());
            Set<String> configuredRegistries = getConfiguredRegistries(swarmManagerNode);
            String script = templateProcessor.processTemplate("docker-setup-inspect.sh.ftl", Collections.emptyMap());
            // Inspects every node the infrastructure lists for the pool, matching the manager by
            // id and holding all other nodes to the worker rules.
            infrastructureService.runScript(pool, script, true).forEach((node, response) -> {
                try {
                    if (node.getId().equals(swarmManagerNode.getId())) {
                        if (response.getExitStatus() != 0 || !swarmManagerInspectValidate(response.getOutput(),
                                swarmManagerNodeIps, configuredRegistries)) {
                            badNodes.add(node);
                        }
                    } else {
                        if (response.getExitStatus() != 0 || !swarmNodeInspectValidate(response.getOutput(),
                                swarmManagerNodeIps, configuredRegistries)) {
                            badNodes.add(node);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Bad nodes are re-initialised in parallel; a failure on any one surfaces as a
            // RuntimeException from the stream after the other tasks have been started.
            badNodes.parallelStream().forEach((node) -> {
                try {
                    // Need to configure the node
                    if (node.getId().equals(swarmManagerNode.getId())) {
                        String swarmManagerScript = getSwarmManagerInitScript(swarmManagerNode);
                        log.info("Setting up docker swarm manager on node {}", swarmManagerNode.getName());
                        infrastructureService.runScript(ImmutableSet.of(swarmManagerNode), swarmManagerScript, true);

                    } else {
                        String workerScript = getSwarmWorkerInitScript(node, swarmManagerNode);
                        log.info("Setting up docker swarm on node {}", node.getId());
                        infrastructureService.runScript(ImmutableSet.of(node), workerScript, true);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Override
    protected String installDockerImage(ContainerConfigGroup groupConfig) throws Exception {
        String image = normalizeImageName(groupConfig);
        // Pulls through the swarm endpoint on the manager; if the pull fails, the script greps the
        // local image list for the repository name, so an image already present still counts as
        // installed.
        Map<? extends NodeMetadata, ExecResponse> response = infrastructureService.runScript(
                ImmutableSet.of(getSwarmManagerNode().get()), String.format(
                        "bash -c 'docker -H :%d pull \"%s\";  if [[ \"$?\" -ne \"0\"  ]]; then docker -H :%d images | grep \"%s\"; fi'",
                        SWARM_MANAGER_PORT, image, SWARM_MANAGER_PORT, image.replaceAll(":[^:/]+$", "")),
                true);
        response.forEach((node, exitResponse) -> {
            if (exitResponse.getExitStatus() != 0) {
                throw new RuntimeException("Error pulling image to node " + node.getName() + ": " + exitResponse);
            }
        });
        return image;
    }

    /**
     * Normalizes the image name of the specified config group.
     * 
     * @param groupConfig
     * @return
     * @throws Exception
     */
    private String normalizeImageName(ContainerConfigGroup groupConfig) throws Exception {
        // Both registry-relative forms resolve to the manager's registry: "[cirya-registry]/app:1"
        // and "/app:1" become "<public-ip>:<registry-port>/app:1"; any other name is returned as
        // given, untrimmed.
        String image = groupConfig.getImage();
        if (image.trim().startsWith("[cirya-registry]/")) {
            image = image.trim().replaceAll("^" + Pattern.quote("[cirya-registry]"),
                    getSwarmRegistry(getSwarmManagerNode().get()));
        } else if (image.trim().startsWith("/")) {
            image = getSwarmRegistry(getSwarmManagerNode().get()) + image.trim();
        }
        return image;
    }

    @Override
    protected void createDockerNetwork(ContainerConfigGroup groupConfig, boolean forceNetworkRemove) throws Exception {
        Map<String, Object> data = new HashMap<>();
        // The discarded result still acts as a precondition: get throws NoSuchElementException
        // when there is no manager, before any script runs.
        getSwarmManagerNode().get();
        data.put("networkName", groupConfig.getNetworkName());
        data.put("networkSubnet", groupConfig.getNetworkSubnet());
        // Each node reaches the swarm API on its own loopback address, so the template must run
        // the swarm command on every node it targets.
        data.put("swarmEndpoint", "127.0.0.1:" + SWARM_MANAGER_PORT);
        data.put("forceNetworkRemove", forceNetworkRemove);
        String networkCreateScript = templateProcessor.processTemplate(NETWORK_CREATE_SCRIPT_TEMPLATE, data);
        Map<? extends NodeMetadata, ExecResponse> response = infrastructureService
                .runScript(getInfrastructureNodes(), networkCreateScript, true);
        // The first node with a nonzero exit status raises an exception; the rest of the map is
        // not checked after that.
        response.forEach((node, exitResponse) -> {
            if (exitResponse.getExitStatus() != 0) {
                throw new RuntimeException("Error creating docker network on node " + node.getName() + ": "
                        + exitResponse);
            }

        });

    }

    /**
     * Gets the infrastructure nodes for the current pool.
     * 
     * @return
     * @throws Exception
     */
    private Set<? extends NodeMetadata> getInfrastructureNodes() throws Exception {
        // Keeps only nodes tagged as swarm worker or manager, in the order the pool returns them.
        return infrastructureService
                .getNodesInPool(pool).stream().filter((nmd) -> nmd.getTags().contains(SWARM_WORKER_TAG)
                        || nmd.getTags().contains(SWARM_MANAGER_TAG))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Gets the configured docker registry.
     * 
     * @param swarmManagerNode
     *            - the swarm manager infrastructure node
     * @return
     * @throws Exception
     */
    private String getSwarmRegistry(NodeMetadata swarmManagerNode) throws Exception {
        // Without a manager, or when the built value is blank, this throws a checked Exception
        // asking for the setup to be fixed; otherwise it yields
        // "<first-public-address>:<registry-port>".
        AtomicReference<String> swarmRegistry = new AtomicReference<String>();
        if (swarmManagerNode != null) {
            swarmRegistry.set(swarmManagerNode.getPublicAddresses().iterator().next() + ":"
                    + containerPoolConfig.getDockerRegistryPort());
        }
        if (StringUtils.isBlank(swarmRegistry.get())) {
            throw new Exception("Container setup bad. Fix container setup before registering an image.");
        }
        return swarmRegistry.get();
    }

    /**
     * Gets the swarm manager node.
     * 
     * @return
     * @throws Exception
     */
    private Optional<NodeMetadata> getSwarmManagerNode() throws Exception {
        synchronized (capacityLock) {
            // Returns the first node in pool order that carries the manager tag; any later tagged
            // node is ignored.
            for (NodeMetadata nodeData : infrastructureService.getNodesInPool(pool)) {
                if (nodeData.getTags().contains(SWARM_MANAGER_TAG)) {
                    return Optional.of(nodeData);
                }
            }
        }
        return Optional.empty();
    }

}
