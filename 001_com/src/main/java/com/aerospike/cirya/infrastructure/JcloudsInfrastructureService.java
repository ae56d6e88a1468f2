/*
 * Launches, lists, looks up and destroys compute nodes for named pools through jclouds compute
 * services, and runs scripts and copies files on those nodes over SSH. Each configured pool gets
 * its own compute service provider, built when the service is constructed and closed in close().
 * Nodes are created in a group named after their pool, and listing, counting, destroying and name
 * handling all rely on that group. Returned nodes are wrapped so they carry the shared login
 * credentials, group-prefixed names and tags kept in metadata. Scripts and copies run as one task
 * per node on the common fork-join pool, and each call waits for every task before rethrowing the
 * first failure.
 */
package com.aerospike.cirya.infrastructure;

import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.io.TemplateProcessor;
import com.aerospike.cirya.io.ssh.NodeMetadataToSshAccessor;
import com.aerospike.cirya.io.ssh.SshAccessor;
import com.aerospike.cirya.io.ssh.SshClientPool;
import com.aerospike.cirya.io.ssh.SshScriptExecutor;
import com.aerospike.cirya.jclouds.fixed.FixedLocation;
import com.aerospike.cirya.jclouds.fixed.FixedTemplateOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.aws.ec2.compute.AWSEC2TemplateOptions;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.ComputeType;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.domain.Location;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.domain.ResourceMetadata;
import org.jclouds.ec2.compute.options.EC2TemplateOptions;
import org.jclouds.googlecomputeengine.compute.options.GoogleComputeEngineTemplateOptions;
import org.jclouds.io.payloads.InputStreamPayload;
import org.jclouds.json.internal.GsonWrapper;
import org.jclouds.openstack.nova.v2_0.compute.options.NovaTemplateOptions;
import org.jclouds.ssh.SshClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JcloudsInfrastructureService implements InfrastructureService {
    private static final Logger log = LoggerFactory.getLogger(JcloudsInfrastructureService.class);

    public static final String FIXED_PROVIDER = "fixed";
    /**
     * Keys are the provider ids that pool configuration uses and that the branches in launchNodes
     * and getPoolCapacity compare against; each value lists alternative spellings for that id, and
     * the fixed provider has none.
     */
    public static final Map<String, Set<String>> SUPPORTED_PROVIDERS =
            ImmutableMap.of(
                    FIXED_PROVIDER, Collections.<String>emptySet(),
                    "aws-ec2", ImmutableSet.of("ec2"),
                    "google-compute-engine", ImmutableSet.of("gce"),
                    "openstack-nova", ImmutableSet.of("openstack"),
                    "docker-standalone", ImmutableSet.of("docker", "docker-stand-alone","cirya-docker")
            );

    /**
     * The template getCloudConfig renders into the user data given to nodes of every non-fixed
     * pool at launch.
     */
    private static final String CLOUD_CONFIG_TEMPLATE = "/infra-host.cloud-config.ftl";

    private static final String LABELS_TAG = "__cirya_infra_labels__";

    /**
     * The released jclouds openstack-nova keeps only its own security group tag on a server, so the
     * node's tags also travel in its metadata under this key, comma separated.
     */
    private static final String TAGS_METADATA = "cirya_tags";

    private final InfrastructureConfig config;
    private final TemplateProcessor templateProcessor;
    private final SshScriptExecutor infrastructureScriptExecutor;
    private final FilePathResolver filePathResolver;
    /**
     * Holds one provider per pool name, filled once in the constructor. getComputeService resolves
     * pools only through this map, so a pool that was absent from configuration at construction
     * stays unknown for the life of the service.
     */
    private final Map<String, JcloudsComputeServiceProvider> computerServiceProviders;
    private final GsonWrapper gsonWrapper;
    private final CloudCredentialsProvider cloudCredentialsProvider;
    /**
     * Not final because close sets it to null; it is the shared source of SSH clients used by
     * copyContent.
     */
    private SshClientPool sshClientPool;
    private final NodeMetadataToSshAccessor nodeMetadataToSshAccessor;

    @Inject
    public JcloudsInfrastructureService(
            InfrastructureConfig config,
            TemplateProcessor templateProcessor,
            SshClientPool sshClientPool,
            NodeMetadataToSshAccessor nodeMetadataToSshAccessor,
            SshScriptExecutor infrastructureScriptExecutor,
            FilePathResolver filePathResolver,
            JcloudsComputeServiceProviderFactory computeServiceProviderFactory,
            CloudCredentialsProvider cloudCredentialsProvider, GsonWrapper gsonWrapper
    ) {
        this.config = config;
        this.templateProcessor = templateProcessor;
        this.nodeMetadataToSshAccessor = nodeMetadataToSshAccessor;
        this.infrastructureScriptExecutor = infrastructureScriptExecutor;
        this.sshClientPool = sshClientPool;
        this.filePathResolver = filePathResolver;
        this.gsonWrapper = gsonWrapper;

        this.computerServiceProviders = new ConcurrentHashMap<>();
        this.cloudCredentialsProvider = cloudCredentialsProvider;
        // Providers are created eagerly, one per configured pool, so that later lookups never
        // construct one.
        config.getPools().forEach((name, pool) -> {
            computerServiceProviders.put(
                    name,
                    computeServiceProviderFactory.create(name, pool)
            );
        });
    }

    @Override
    public void close() {
        // Locking on this makes concurrent close calls run one after the other, and clearing the
        // SSH pool reference keeps a second call from closing that pool again.
        synchronized (this) {
            for (JcloudsComputeServiceProvider jcloudsComputeServiceProvider : computerServiceProviders.values()) {
                jcloudsComputeServiceProvider.close();
            }
            if (sshClientPool != null) {
                sshClientPool.close();
                sshClientPool = null;
            }
        }
    }

    @Override
    public String getDefaultPool() {
        String pool = config.getDefaultPool();
        if (pool == null) {
            throw new RuntimeException("No infrastructure pools configured");
        }
        return pool;
    }

    @Override
    public Set<String> getPools() {
        Set<String> pools = config.getPoolNames();
        if (pools.isEmpty()) {
            throw new RuntimeException("No infrastructure pools configured");
        }
        return pools;
    }

    /**
     * Checks that each node of each fixed pool accepts an SSH login by running ls on it, with the
     * same true flag that runScript passes for runAsRoot; other pools are skipped. Pools are
     * checked in parallel, and within a pool each node gets its own task on the common fork-join
     * pool.
     */
    @Override
    public void checkFixInfrastructureSetup() throws Exception {
        config.getPools().entrySet().parallelStream().forEach(entry -> {
            InfrastructurePool poolConfig = entry.getValue();
            String pool = entry.getKey();
            if (poolConfig.getProvider().equals(FIXED_PROVIDER)) {
                final Set<NodeMetadata> faultyUserNodes = Collections.synchronizedSet(new HashSet<>());
                ForkJoinPool threadPool = ForkJoinPool.commonPool();
                List<Callable<Void>> tasks = new ArrayList<>();
                try {
                    getNodesInPool(pool).stream().forEach(nmd -> tasks.add(
                            () -> {
                                try {
                                    infrastructureScriptExecutor.execScript(nmd, "ls", true);
                                } catch (Exception ex) {
                                    // A failed login is recorded instead of thrown, so every node
                                    // is tried and the final error names all failing nodes
                                    // together, e.g. "Could not login to nodes : pool1-a,pool1-b".
                                    faultyUserNodes.add(nmd);
                                }
                                return null;
                            }
                    ));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                // invokeAll returns only after every task has finished; get() then rethrows any
                // failure a task did not catch.
                List<Future<Void>> results = threadPool.invokeAll(tasks);
                results.forEach(future -> {
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                });
                if (!faultyUserNodes.isEmpty()) {
                    throw new RuntimeException("Could not login to nodes : " + StringUtils.join(faultyUserNodes.stream().map(n -> n.getName()).collect(Collectors.toList()), ","));
                }
            }
        });
    }

    /**
     * The path is resolved once, and copyContent gets a provider that opens a new buffered stream
     * on each call, so every node reads the file from its start. A file that is missing when read
     * fails that node's task with a RuntimeException.
     */
    @Override
    public void copyFile(Set<? extends NodeMetadata> nodes, File file, String destination, boolean copyAsRoot) {
        File fileToCopy = filePathResolver.resolve(file);
        copyContent(nodes, () -> {
            try {
                return new BufferedInputStream(new FileInputStream(fileToCopy));
            } catch (FileNotFoundException ex) {
                throw new RuntimeException(ex);
            }
        }, destination, copyAsRoot);
    }

    /**
     * Uploads the content to every node in parallel over SSH, one task per node on the common
     * fork-join pool. The call blocks until all tasks end and then throws for the first failed
     * task in list order. The provider is called once per node and must return a fresh stream each
     * time, because each payload is released after its upload.
     */
    public void copyContent(Set<? extends NodeMetadata> containers, Provider<InputStream> contentProvider, String destination, boolean copyAsRoot) {
        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<>();
        containers.forEach(
                container -> tasks.add(
                        () -> {
                            SshAccessor accessor = nodeMetadataToSshAccessor.apply(container);
                            SshClient sshClient;
                            String copyDestination = null;
                            try {
                                // Clients are pooled per accessor; the finally below returns this
                                // client to the pool whether or not the upload succeeded.
                                sshClient = sshClientPool.borrowObject(accessor);
                                copyDestination = destination;
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }
                            try {
                                if (copyAsRoot) {
                                    // The SSH user may be unable to write a root-owned
                                    // destination, so the upload goes to a unique temporary path
                                    // such as /tmp/copy-<random UUID> and is moved into place as
                                    // root only after the client has been returned.
                                    copyDestination = "/tmp/copy-" + UUID.randomUUID().toString();
                                }
                                InputStreamPayload payload = new InputStreamPayload(contentProvider.get());
                                try {
                                    sshClient.put(copyDestination, payload);
                                } finally {
                                    if (payload != null) {
                                        // Releasing the payload closes the stream this node took
                                        // from the provider.
                                        payload.release();
                                    }
                                }

                            } catch (Exception ex) {
                                throw new RuntimeException("Error copying file on to container: " + container.getId(), ex);
                            } finally {
                                sshClientPool.returnObject(accessor, sshClient);
                            }
                            if (copyAsRoot) {
                                ExecResponse response = infrastructureScriptExecutor.execScript(container, String.format("mv '%s' '%s'", copyDestination, destination), true);
                                // A nonzero exit status from mv fails this node's task, and the
                                // message includes the full response.
                                if (response.getExitStatus() != 0) {
                                    throw new RuntimeException("Error copying file on to container: " + container.getId() + "\n" + response);
                                }
                            }
                            return null;
                        }
                )
        );
        pool.invokeAll(tasks).forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Copies the directory itself, not just its contents: dir "conf" with destinationDir "/opt"
     * lands at /opt/conf. The target is first created with mkdir -p on all nodes. Each entry is
     * then copied in turn, and subdirectories recurse with /opt/conf as their parent, so conf/sub
     * ends up at /opt/conf/sub. Each single entry is fanned out to all nodes before the next one
     * starts.
     */
    @Override
    public void copyDir(Set<? extends NodeMetadata> nodes, File dir, String destinationDir, boolean copyAsRoot) throws Exception {
        if (!dir.isDirectory()) {
            throw new Exception("Not a directory " + dir.getAbsolutePath());
        }
        Map<? extends NodeMetadata, ExecResponse> responses = runScript(nodes, "mkdir -p '" + destinationDir + "/" + dir.getName() + "'", copyAsRoot);
        responses.forEach((container, response) -> {
            // A mkdir failure on any node stops the copy before any file has been sent.
            if (response.getExitStatus() != 0) {
                throw new RuntimeException(String.format("Error creating directory '%s' on container '%s'", destinationDir, container.getName()));
            }
        });
        for (File file : dir.listFiles()) {
            String fileDest = String.format("%s/%s/%s", destinationDir, dir.getName(), file.getName());
            if (file.isFile()) {
                copyFile(nodes, file, fileDest, copyAsRoot);
            } else if (file.isDirectory()) {
                copyDir(nodes, file, String.format("%s/%s", destinationDir, dir.getName()), copyAsRoot);
            }
        }
    }

    /**
     * Nodes are grouped by their group, which launchNodes sets to the pool name, so each group is
     * destroyed through its own pool's compute service; a group that matches no configured pool
     * fails with "Unknown pool". Pools, and the nodes within each pool, are destroyed in parallel.
     */
    @Override
    public void destroyNodes(Set<? extends NodeMetadata> nodes) throws Exception {
        final Map<String, Set<? extends NodeMetadata>> poolGrouped = groupNodesByPool(nodes);
        poolGrouped.entrySet().parallelStream().forEach(e -> {
            String pool = e.getKey();
            Set<? extends NodeMetadata> poolNodes = e.getValue();
            ComputeService computeService = getComputeService(pool);
            poolNodes.stream().map(node -> node.getId()).parallel().forEach(id -> computeService.destroyNode(id));
        });
    }

    /**
     * Finds nodes by id or by name across all pools in parallel. The result has a key for every
     * requested value, and values that match nothing stay mapped to null. A node is stored under
     * its id when that id was requested, otherwise under its name. The names compared are the
     * wrapped ones, e.g. "pool1-abc". Only running nodes are found, because getNodesInPool lists
     * only those.
     */
    @Override
    public Map<String, ? extends NodeMetadata> getNodes(Set<String> nodeIds) throws Exception {
        // Synchronized because the pools are scanned on parallel threads and all of them write
        // into this map.
        Map<String, NodeMetadata> nodes = Collections.synchronizedMap(new HashMap<>());
        nodeIds.forEach(id -> nodes.put(id, null));
        getPools().parallelStream().forEach(pool -> {
            try {
                getNodesInPool(pool).forEach(node -> {
                    String matchingNodeId = null;
                    if (nodeIds.contains(node.getId())) {
                        matchingNodeId = node.getId();
                    } else if (nodeIds.contains(node.getName())) {
                        matchingNodeId = node.getName();
                    }
                    if (matchingNodeId != null) {
                        nodes.put(matchingNodeId, node);
                    }
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return nodes;
    }

    /**
     * Counts only the running nodes in the pool's group, as getNodesInPool lists them.
     */
    @Override
    public int getNodeCount(String pool) throws Exception {
        return getNodesInPool(pool).size();
    }

    /**
     * Lists every node the pool's compute service knows, keeps those whose group is the pool name
     * and whose status is RUNNING, and wraps each one. This group filter is what links nodes back
     * to their pool.
     */
    @Override
    public Set<? extends NodeMetadata> getNodesInPool(String pool) {
        return wrapContainers(Sets.filter(
                getComputeService(pool).listNodesDetailsMatching(NodePredicates.all()),
                NodePredicates.runningInGroup(pool)
        ));
    }

    /**
     * Builds a template from the pool's configuration, creates n nodes in the group named after
     * the pool, and blocks until each one reports RUNNING. It returns wrapped metadata fetched in
     * the final poll. The cloud providers receive the labels as JSON under the "labels" user
     * metadata key, which getLabels parses back.
     */
    @Override
    public Set<? extends NodeMetadata> launchNodes(String pool, Set<String> tags, Map<String, String> labels, int n) throws Exception {
        ComputeService computeService = getComputeService(pool);
        InfrastructurePool poolConfig = config.getPools().get(pool);
        TemplateBuilder templateBuilder = computeService.templateBuilder();
        // Working on a new set leaves the caller's set untouched, and a null argument becomes an
        // empty set.
        tags = tags != null ? new HashSet<>(tags) : new HashSet<>();
        Hardware hardware;
        if (poolConfig.getProvider().equals(FIXED_PROVIDER)) {
            // Fixed pools take the first hardware profile, and their image is replaced by
            // the first listed image. Either get() throws NoSuchElementException when the list is
            // empty.
            hardware = computeService.listHardwareProfiles().stream().findFirst().get();
        } else {
            // Matches the configured hardware profile against each profile's id or its name. A
            // null id or name is treated as empty, so it can't match a non-empty setting. When
            // nothing matches, the launch fails before any node is created.
            final Optional<? extends Hardware> hardwareOption = computeService.listHardwareProfiles().stream()
                    .filter(p -> {
                        String name = p.getName() != null ? p.getName() : "";
                        String id = p.getId() != null ? p.getId() : "";
                        return id.equals(poolConfig.getHardwareProfile()) || name.equals(poolConfig.getHardwareProfile());
                    })
                    .findFirst();
            if (!hardwareOption.isPresent()) {
                throw new Exception("Unknown hardware profile " + poolConfig.getHardwareProfile());
            }
            hardware = hardwareOption.get();
        }
        // For fixed pools this image id is overridden below by the first image the compute service
        // lists.
        templateBuilder.imageId(poolConfig.getImage()).hardwareId(hardware.getId());

        String cloudConfig = "";
        // Fixed pools get no cloud-init user data, so their cloud config stays empty.
        if (!FIXED_PROVIDER.equalsIgnoreCase(poolConfig.getProvider())) {
            cloudConfig = getCloudConfig();
        }
        if ("openstack-nova".equals(poolConfig.getProvider())) {
            // The tags are set both as server tags and, joined with commas, under TAGS_METADATA:
            // {a,b} becomes "a,b", which the wrapper's getTags splits and merges back.
            templateBuilder.options(
                    NovaTemplateOptions.Builder
                            .userData(cloudConfig.getBytes())
                            .overrideLoginCredentials(cloudCredentialsProvider.get())
                            .configDrive(true)
                            .tags(tags)
                            .userMetadata("labels", gsonWrapper.toJson(labels))
                            .userMetadata(TAGS_METADATA, String.join(",", tags))
            );
        } else if ("google-compute-engine".equals(poolConfig.getProvider())) {
            // The cast below is needed because networks is declared on the Google Compute Engine
            // options type, not on TemplateOptions.
            TemplateOptions gceOptions = GoogleComputeEngineTemplateOptions.class.newInstance();
            gceOptions
                    .tags(tags)
                    .overrideLoginCredentials(cloudCredentialsProvider.get())
                    // With no public key of ours, the released jclouds makes a key pair and logs in
                    // with that one instead.
                    .authorizePublicKey(cloudCredentialsProvider.getPublicKey())
                    .userMetadata(ImmutableMap.of("user-data", cloudConfig, "labels", gsonWrapper.toJson(labels)))
            ;
            // The network list is set only when the pool names a network.
            if (poolConfig.getNetwork() != null) {
                gceOptions = GoogleComputeEngineTemplateOptions.class.cast(gceOptions).networks(
                        ImmutableList.of(
                                poolConfig.getNetwork()
                        )
                );
            }
            templateBuilder
                    .locationId(poolConfig.getLocationId())
                    .options(gceOptions);
        } else if ("aws-ec2".equals(poolConfig.getProvider())) {
            // Security groups may sit under either key spelling, and "securityGroups" wins when
            // both are present. The value may be a collection, whose elements are each turned into
            // strings, or a single string.
            Object securityGroupsObj = null;
            if (poolConfig.getProviderConfiguration().containsKey("securityGroups")) {
                securityGroupsObj = poolConfig.getProviderConfiguration().get("securityGroups");
            } else if (poolConfig.getProviderConfiguration().containsKey("security-groups")) {
                securityGroupsObj = poolConfig.getProviderConfiguration().get("security-groups");
            }
            final Set<String> securityGroups = new HashSet<>();
            if (securityGroupsObj instanceof Collection) {
                for (Object securityGroup : (Collection) securityGroupsObj) {
                    securityGroups.add(ObjectUtils.toString(securityGroup));
                }
            } else if (securityGroupsObj instanceof String) {
                String securityGroupsStr = ObjectUtils.toString(securityGroupsObj);
                // Leading separators are stripped first so that split yields no empty first
                // element: " web, db  cache" becomes web, db and cache.
                for (String secGroup : securityGroupsStr.replaceAll("^[,\\s]+", "").split("[,\\s]+")) {
                    securityGroups.add(secGroup);
                }
            }

            EC2TemplateOptions options = EC2TemplateOptions.class.newInstance();
            // Security groups are set on the options only when at least one was configured.
            if (!securityGroups.isEmpty()) {
                options.securityGroups(securityGroups);
            }
            options.overrideLoginCredentials(cloudCredentialsProvider.get());
            // No key pair is created, so login relies on the overridden credentials and on the
            // public key that the cloud-config user data places on the node.
            options
                    .noKeyPair()
                    .tags(tags)
                    .userData(cloudConfig.getBytes())
                    .userMetadata("labels", gsonWrapper.toJson(labels));
            templateBuilder.options(options);
        } else if (FIXED_PROVIDER.equals(poolConfig.getProvider())) {
            // Fixed pools carry labels and tags in their own options type and use the single fixed
            // location.
            FixedTemplateOptions options = new FixedTemplateOptions();
            options.labels(labels)
                    .tags(tags);
            templateBuilder
                    .locationId(new FixedLocation().getId())
                    .imageId(computeService.listImages().stream().findFirst().get().getId())
                    .options(options);
        } else {
            // Any other provider, docker-standalone for example, receives the cloud config as
            // "user-data" metadata together with the shared credentials and the tags; no labels
            // are set here.
            templateBuilder
                    .options(
                            TemplateOptions.Builder
                                    .userMetadata(ImmutableMap.of("user-data", cloudConfig))
                                    .overrideLoginCredentials(cloudCredentialsProvider.get())
                                    .tags(tags)
                                    .clone()
                    );
        }

        Template template = templateBuilder.build();
        // The spot price is applied after build, on the built template's options viewed as AWS EC2
        // options. Either key spelling is accepted, with "spot-price" checked first. A blank value
        // leaves the price unset, and a non-numeric one throws NumberFormatException.
        if ("aws-ec2".equals(poolConfig.getProvider())) {
            String spotPriceString = null;
            if (poolConfig.getProviderConfiguration().containsKey("spot-price")) {
                spotPriceString = ObjectUtils.toString(poolConfig.getProviderConfiguration().get("spot-price"));
            } else if (poolConfig.getProviderConfiguration().containsKey("spotPrice")) {
                spotPriceString = ObjectUtils.toString(poolConfig.getProviderConfiguration().get("spotPrice"));
            }
            if (!StringUtils.isBlank(spotPriceString)) {
                AWSEC2TemplateOptions options = template.getOptions().as(AWSEC2TemplateOptions.class);
                options.spotPrice(Float.parseFloat(spotPriceString));
            }
        }
        // The pool name becomes the group, and getNodesInPool, destroyNodes and the wrapper's
        // getName all depend on that.
        Set<? extends NodeMetadata> nodes = computeService.createNodesInGroup(
                pool,
                n,
                template
        );
        nodes.forEach(node -> {
            log.info("Infrastructure node launched: {} Public IPs: {} Private IPs: {}", node.getName(), node.getPublicAddresses(), node.getPrivateAddresses());
        });

        //wait till all nodes are in status RUNNING
        Set<NodeMetadata> nodesUpdated = new HashSet<>();
        // Polls every 500 ms and re-fetches each node's metadata, looping while any node is in
        // some other state such as PENDING.
        while (true) {
            // Cleared on each pass so that only metadata from the final pass, where every node is
            // RUNNING, is returned.
            nodesUpdated.clear();

            Set<NodeMetadata> notReady = new HashSet<>();
            nodes.forEach(node -> {
                NodeMetadata updated = computeService.getNodeMetadata(node.getId());
                // A node that failed or was terminated never gets to RUNNING.
                if (updated.getStatus() == NodeMetadata.Status.ERROR || updated.getStatus() == NodeMetadata.Status.TERMINATED) {
                    throw new RuntimeException("Infrastructure node " + updated.getName() + " is " + updated.getStatus());
                }
                if (updated.getStatus() != NodeMetadata.Status.RUNNING) {
                    notReady.add(updated);
                }
                nodesUpdated.add(updated);
            });
            if (notReady.isEmpty()) {
                break;
            }
            Thread.sleep(500);
        }

        return wrapContainers(nodesUpdated);
    }

    /**
     * Renders the cloud-config template with the SSH user and public key from the shared
     * credentials. ImmutableMap.of rejects null values, so a missing user or key fails with a
     * NullPointerException before rendering.
     */
    private String getCloudConfig() throws Exception {
        Map<String, Object> data = new HashMap();

        LoginCredentials credential = cloudCredentialsProvider.get();
        data.putAll(ImmutableMap.of(
                "sshUser", credential.getUser(),
                "sshPublicKey", cloudCredentialsProvider.getPublicKey()));
        return templateProcessor.processTemplate(CLOUD_CONFIG_TEMPLATE, data);
    }

    /**
     * Runs the script on each node in its own task on the common fork-join pool and waits for all
     * of them. Responses are keyed by node in a synchronized map because tasks fill it
     * concurrently. If any task fails, the first failure in list order is rethrown once all tasks
     * have ended, and no responses are returned.
     */
    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScript(Set<? extends NodeMetadata> nodes, String script, boolean runAsRoot) throws Exception {
        Map<NodeMetadata, ExecResponse> responses = Collections.synchronizedMap(new HashMap<NodeMetadata, ExecResponse>());
        ForkJoinPool pool = ForkJoinPool.commonPool();
        List<Callable<Void>> tasks = new ArrayList<>();

        nodes.stream().forEach(container -> {
            tasks.add(
                    () -> {
                        try {
                            responses.put(container, infrastructureScriptExecutor.execScript(container, script, runAsRoot));
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        return null;
                    }
            );
        });

        pool.invokeAll(tasks).forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
            return;
        });
        return responses;
    }

    /**
     * Only the pool's running nodes are targeted, because the list comes from getNodesInPool.
     */
    @Override
    public Map<? extends NodeMetadata, ExecResponse> runScript(String pool, String script, boolean runAsRoot) throws Exception {
        return runScript(getNodesInPool(pool), script, runAsRoot);
    }

    /**
     * Labels were written as JSON under "labels" at launch; a null parse result becomes an empty,
     * modifiable map.
     */
    @Override
    public Map<String, String> getLabels(NodeMetadata container) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> labels = gsonWrapper.fromJson(container.getUserMetadata().get("labels"), mapType);
        return labels != null ? labels : new HashMap<>();
    }

    /**
     * For a fixed pool the capacity is the number of host entries derived from its provider
     * configuration; docker-standalone pools report Integer.MAX_VALUE, and every other provider
     * reports -1. An unknown pool throws through getPool.
     */
    @Override
    public int getPoolCapacity(String pool) {
        InfrastructurePool poolConfig = getPool(pool);
        if (FIXED_PROVIDER.equals(poolConfig.getProvider())) {
            return new FixedMapToHostConfig(filePathResolver).apply(poolConfig.getProviderConfiguration()).size();
        } else if ("docker-standalone".equals(poolConfig.getProvider())) {
            return Integer.MAX_VALUE; //no hard limit
        }
        //pool capacity for other providers is unknown
        return -1;
    }

    @Override
    public InfrastructurePool getPool(String pool) {
        InfrastructurePool poolConfig = config.getPools().get(pool);
        if (poolConfig == null) {
            throw new RuntimeException("Unknown pool " + pool);
        }
        return poolConfig;
    }

    /**
     * Keys each node by getGroup, which for nodes launched here is the pool name; every node with
     * the same group lands in one set.
     */
    public Map<String, Set<? extends NodeMetadata>> groupNodesByPool(Set<? extends NodeMetadata> nodes) {
        Map<String, Set<? extends NodeMetadata>> result = new HashMap<>();
        nodes.forEach(node -> {
            String pool = node.getGroup();
            if (!result.containsKey(pool)) {
                result.put(pool, new HashSet<>());
            }
            ((Set<NodeMetadata>) result.get(pool)).add(node);
        });
        return result;
    }

    /**
     * Nodes that are already wrapped pass through unchanged, so wrapping twice is harmless. The
     * LinkedHashSet keeps the input's iteration order.
     */
    private Set<? extends NodeMetadata> wrapContainers(Set<? extends NodeMetadata> containers) {
        return containers.stream().map(c -> {
            if (c instanceof NodeMetadataCredentialsWrapper) {
                return c;
            } else {
                return new NodeMetadataCredentialsWrapper(c);
            }
        }
        ).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Pools resolve only through the providers built at construction; an unknown name throws
     * instead of returning null.
     */
    private ComputeService getComputeService(String pool) {
        JcloudsComputeServiceProvider computeServiceProvider = computerServiceProviders.get(pool);
        if (computeServiceProvider == null) {
            throw new RuntimeException("Unknown pool " + pool);
        }
        return computeServiceProvider.get();
    }

    /**
     * Presents a provider node in the form the rest of the service expects: it fills in the shared
     * credentials when the provider gives none, prefixes the name with the group, and merges tags
     * kept in metadata. Other methods delegate unchanged. As an inner class it reads the enclosing
     * service's cloudCredentialsProvider.
     */
    private class NodeMetadataCredentialsWrapper implements NodeMetadata {

        private final NodeMetadata delegate;

        @Override
        public ComputeType getType() {
            return delegate.getType();
        }

        @Override
        public String getProviderId() {
            return delegate.getProviderId();
        }

        @Override
        public String getName() {
            // A name that already starts with the group is kept; otherwise the group is prefixed,
            // so group "pool1" and name "abc" give "pool1-abc".
            String group = getGroup();
            String delegateName = delegate.getName();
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
            // Merges the delegate's tags with the comma-separated TAGS_METADATA entry, so {x} and
            // "a,b" give {x, a, b}; the result is a union view over both sets.
            String tags = delegate.getUserMetadata().get(TAGS_METADATA);
            return tags == null ? delegate.getTags() : Sets.union(delegate.getTags(), ImmutableSet.copyOf(tags.split(",")));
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

        @Override
        public String getGroup() {
            return delegate.getGroup();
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
            // Nodes whose provider reports no credentials fall back to the shared credentials,
            // which are the ones passed as login overrides at launch.
            LoginCredentials credentials = delegate.getCredentials();
            if (credentials == null) {
                credentials = cloudCredentialsProvider.get();
            }
            return credentials;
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
        public NodeMetadata.Status getStatus() {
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

        public NodeMetadataCredentialsWrapper(NodeMetadata delegate) {
            this.delegate = delegate;
        }
    }
}
