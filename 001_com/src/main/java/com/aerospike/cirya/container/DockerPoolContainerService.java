/*
 * Manages the containers of one pool through a jclouds Docker compute service, which is built on a
 * background thread from the Docker endpoint found in the pool's infrastructure node metadata.
 * Nearly every operation first waits in ComputeServiceCreator.getDockerComputeService until that
 * setup has finished. Containers can be listed, looked up, paused, resumed and destroyed, and new
 * images are built by sending a gzipped tar of a Dockerfile and its folder to the Docker build
 * API. launchContainers retries failed rounds and waits for new containers to run. It records
 * broken containers in a static id set that every instance shares and that group listings skip.
 * Container sets are returned ordered by start time, then by name.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Names;
import com.jcraft.jzlib.GZIPOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadata.Status;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.docker.DockerApi;
import org.jclouds.docker.compute.functions.ContainerToNodeMetadata;
import org.jclouds.docker.compute.functions.LabeledContainerToNodeMetadata;
import org.jclouds.docker.compute.options.DockerTemplateOptions;
import org.jclouds.docker.options.BuildOptions;
import org.jclouds.io.Payloads;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.json.internal.GsonWrapper;
import org.jclouds.logging.slf4j.config.SLF4JLoggingModule;
import org.jclouds.rest.config.CredentialStoreModule;
import org.jclouds.sshj.config.SshjSshClientModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerPoolContainerService implements InfraPoolContainerService {
	private static final Logger                               log =
			LoggerFactory.getLogger(DockerPoolContainerService.class);
	/**
	 * Key in an infrastructure node's user metadata whose value getDockerServiceEndpoint reads as
	 * the Docker service endpoint; it is the class name followed by ".umd.endpoint".
	 */
	public static final  String                               DOCKER_ENDPOINT_UMD_KEY =
			DockerPoolContainerService.class
			.getName()
			+ ".umd.endpoint";
	/**
	 * Classpath resource names whose file paths initializeComputeService passes to the jclouds
	 * context builder as identity and credential.
	 */
	protected static final String DUMMY_CERT     = "swarm-cert.pem";
	protected static final String DUMMY_PRIV_KEY = "swarm-priv-key.pem";
	/**
	 * Ids of containers that launchContainers found not running in time or holding a private
	 * address ending in ".0"; getContainersInGroup drops them, so they are neither counted nor
	 * returned.
	 */
	private static final   Set<String>                              blackListedContainers =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
	/**
	 * Milliseconds that each launch round polls for its new container ids to appear as running in
	 * the group.
	 */
	private static final   int                                      CONTAINER_RUNNING_WAIT_TIMEOUT =
			15000;
	private final          String                                   configFilePath;

	private final ContainerConfig              containerConfig;
	private final ComputeServiceCreator        dockerComputeServiceCreator;
	private final GsonWrapper                  gsonWrapper;
	private final TemplateProcessor            templateProcessor;
	private final String                       pool;
	private final InfrastructureService        infrastructureService;
	private final ContainerPoolConfig          containerPoolConfig;
	private final ConfigGroupTagger            configGroupTagger;

	/**
	 * Constructor for assisted injection: the pool name and its pool config come from the factory
	 * call, the rest from the injector.
	 */
	@Inject
	public DockerPoolContainerService(
			@Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath,
			ContainerConfig containerConfig,
			GsonWrapper gsonWrapper,
			TemplateProcessor templateProcessor,
			InfrastructureService infrastructureService,
			ConfigGroupTagger configGroupTagger,
			@Assisted String pool,
			@Assisted ContainerPoolConfig containerPoolConfig
	) {
		this.configFilePath = configFilePath;
		this.containerConfig = containerConfig;
		this.gsonWrapper = gsonWrapper;
		this.templateProcessor = templateProcessor;
		this.pool = pool;
		this.containerPoolConfig = containerPoolConfig;
		this.infrastructureService = infrastructureService;
		this.configGroupTagger = configGroupTagger;
		// Creating the creator starts a thread that reads infrastructureService, pool,
		// templateProcessor and configFilePath, so these fields must be assigned before this line.
		dockerComputeServiceCreator = new ComputeServiceCreator();
	}

	/**
	 * Writes the Docker build context: each entry of the folder under its path relative to the
	 * folder, then the Dockerfile at the archive root, all gzip-compressed. Closing the tar stream
	 * also closes the gzip and file streams beneath it, which writes the gzip trailer.
	 */
	private void createTarFile(File dockerFile, File dockerFolder, File output)
			throws IOException {
		FileOutputStream fos;
		GZIPOutputStream gos;
		TarArchiveOutputStream tarOs = null;
		try {
			fos = new FileOutputStream(output);
			gos = new GZIPOutputStream(new BufferedOutputStream(fos));
			tarOs = new TarArchiveOutputStream(gos);

			if (dockerFolder != null) {
				File[] fileNames = dockerFolder.listFiles();

				for (File file : fileNames) {
					// Directory URIs end with a slash, so for folder /b/ctx the subdirectory
					// /b/ctx/scripts gives "scripts/" and a file /b/ctx/run.sh gives "run.sh".
					String relative = dockerFolder.toURI().relativize(file.toURI()).getPath();
					addFilesToTarGZ(relative, file, tarOs);
				}
			}
			addFilesToTarGZ("/" + "Dockerfile", dockerFile, tarOs);
		} finally {
			tarOs.close();
		}
	}

	/**
	 * Adds one tar entry named by source and recurses into directories, so nested files keep paths
	 * such as "scripts/run.sh".
	 */
	private void addFilesToTarGZ(String source, File file, TarArchiveOutputStream tos)
			throws IOException {
		// The entry takes its size, mode and modification time from the file on disk, so exactly
		// that many bytes must be copied before the entry is closed.
		TarArchiveEntry tarEntry = new TarArchiveEntry(file, source);
		tos.putArchiveEntry(tarEntry);

		if (file.isFile()) {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			IOUtils.copy(bis, tos);
			tos.closeArchiveEntry();
			fis.close();
		} else if (file.isDirectory()) {
			// no need to copy any content since it is
			// a directory, just close the entry
			tos.closeArchiveEntry();
			// Child entry names are built from the parent's entry name, e.g. "scripts/" plus
			// "run.sh" gives "scripts/run.sh".
			for (File cFile : file.listFiles()) {
				addFilesToTarGZ(new File(source, cFile.getName()).getPath(), cFile, tos);
			}
		}
	}

	/**
	 * The caller's node objects may hold stale states, so only containers whose fresh status is
	 * suspended are resumed. Destruction then goes by the ids in the original set.
	 */
	@Override
	public void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception {
		// Get fresh container states before destroying them.
		Set<? extends NodeMetadata> refreshedContainers =
				dockerComputeServiceCreator.getDockerComputeService().listNodesDetailsMatching(
						nmd -> containers
								.stream()
								.map(container -> container.getId())
								.collect(Collectors.toSet())
								.contains(nmd.getId())
				);

		// Suspended containers are resumed before being destroyed.
		unpauseSuspended(refreshedContainers);

		destroyContainersInternal(containers);
	}

	/**
	 * Only checks that the pool has at least one infrastructure node; initialization calls it
	 * before reading the endpoint.
	 */
	protected void ensureMinWorkers()
			throws Exception {
		Set<? extends NodeMetadata> nodes = infrastructureService.getNodesInPool(pool);
		if (nodes.isEmpty()) {
			throw new Exception("Could not get docker node");
		}
	}

	@Override
	public int getContainerCount() throws Exception {
		return getContainers().size();
	}

	/**
	 * Closes the jclouds context; afterwards getDockerComputeService finds no service and tries to
	 * initialize again.
	 */
	@Override
	public void close() {
		synchronized (this) {
			dockerComputeServiceCreator.close();
		}
	}

	@Override
	public int getContainerCountInGroup(String group) throws Exception {
		return getContainersInGroup(group).size();
	}

	/**
	 * Takes the first node in the set's iteration order and requires its user metadata to hold a
	 * non-blank endpoint under DOCKER_ENDPOINT_UMD_KEY.
	 */
	protected String getDockerServiceEndpoint()
			throws Exception {
		Set<? extends NodeMetadata> infraNodes = infrastructureService.getNodesInPool(pool);
		if (infraNodes.isEmpty()) {
			throw new Exception("Error reading infrastructure nodes.");
		}
		NodeMetadata infraNode = infraNodes.iterator().next();
		String endpoint = infraNode.getUserMetadata().get(DOCKER_ENDPOINT_UMD_KEY);
		if (StringUtils.isBlank(endpoint)) {
			throw new Exception("No docker service endpoint specified.");
		}
		return endpoint;
	}

	@Override
	public Set<? extends NodeMetadata> getContainers()
			throws Exception {
		return getContainers(false);
	}

	/**
	 * Keeps running containers and, if includePaused, suspended ones too. Sets.filter gives a lazy
	 * view; sortContainers copies it into an ordered set, so callers get a snapshot.
	 */
	@Override
	public Set<? extends NodeMetadata> getContainers(boolean includePaused) {
		ComputeService dockerComputeService =
				dockerComputeServiceCreator.getDockerComputeService();
		Set<? extends NodeMetadata> containerSet =
				Sets.filter(
						dockerComputeService.listNodesDetailsMatching(NodePredicates.all()),
						input ->
								(includePaused ? (input.getStatus().equals(Status.RUNNING)
										|| input.getStatus().equals(Status.SUSPENDED)) :
										                input
												                .getStatus()
												                .equals(Status.RUNNING))
				);

		return sortContainers(containerSet);
	}

	@Override
	public Set<? extends NodeMetadata> getContainersInGroup(String group)
			throws Exception {
		return getContainersInGroup(group, false);
	}

	/**
	 * Unlike getContainers, this also drops containers whose tags map to no configured config
	 * group and any id recorded in blackListedContainers.
	 */
	@Override
	public Set<? extends NodeMetadata> getContainersInGroup(String group, boolean includePaused)
			throws Exception {
		ComputeService dockerComputeService =
				dockerComputeServiceCreator.getDockerComputeService();
		Set<? extends NodeMetadata> containerSet = Sets.filter(
				dockerComputeService.listNodesDetailsMatching(NodePredicates.inGroup(group)),
				input -> {
					try {
						// getGroupConfig throws for an unknown group, so this call works as a
						// membership test, and the exception turns into exclusion.
						getGroupConfig(configGroupTagger.getConfigGroup(input.getTags()));
					} catch (Exception e) {
						return false; // container has no known config group
					}
					return !blackListedContainers.contains(input.getId())
							&& (
							includePaused ? (input.getStatus().equals(
									Status.RUNNING) || input.getStatus().equals(Status.SUSPENDED)) :
									input.getStatus().equals(Status.RUNNING)
					);
				}
		);

		return sortContainers(containerSet);
	}

	@Override
	public NodeMetadata getContainerWithId(String containerId) {
		ComputeService dockerComputeService =
				dockerComputeServiceCreator.getDockerComputeService();
		return dockerComputeService.getNodeMetadata(containerId);
	}

	/**
	 * For each requested id, the first container (paused included) whose id starts with it or
	 * whose name equals it wins, both ignoring case. For example "3FA2" matches id "3fa2c9…". Ids
	 * with no match are absent from the map.
	 */
	@Override
	public Map<String, NodeMetadata> getContainerWithIds(Set<String> containerIds) throws Exception {
		Set<? extends NodeMetadata> allContainers = getContainers(true);
		Map<String, NodeMetadata> result = new HashMap<>();
		for (String id : containerIds) {
			for (NodeMetadata container : allContainers) {
				if (container.getId().toLowerCase().startsWith(id.toLowerCase()) ||
						container.getName().equalsIgnoreCase(id)) {
					result.put(id, container);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Parses the "started-at" user metadata as an ISO zoned date-time and drops the zone. A blank
	 * value yields the current time, so such containers sort after those with a recorded start.
	 */
	@Override
	public LocalDateTime getStartTime(NodeMetadata container) {
		String startTimeStr = container.getUserMetadata().get("started-at");
		DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
		return StringUtils.isBlank(startTimeStr) ?
				       LocalDateTime.now() : LocalDateTime.from(ZonedDateTime.parse(
						startTimeStr,
						formatter
				));
	}

	@Override
	public Status getStatus(NodeMetadata container) {
		// A container the service no longer knows returns null metadata, which is reported as
		// TERMINATED.
		NodeMetadata nmd =
				dockerComputeServiceCreator.getDockerComputeService().getNodeMetadata(
						container.getId());
		if (nmd == null) {
			return Status.TERMINATED;
		}
		return nmd.getStatus();
	}

	/**
	 * Refreshes all containers in one listing through getContainerWithIds instead of one metadata
	 * call per container.
	 */
	@Override
	public Map<? extends NodeMetadata, Status> getStatus(Set<? extends NodeMetadata> containers)
			throws Exception {
		Map<NodeMetadata, Status> statuses = new HashMap<>();
		Set<String> ids = containers.stream().map(c -> c.getId()).collect(Collectors.toSet());
		Map<String, NodeMetadata> refreshed = getContainerWithIds(ids);
		containers.forEach(c -> {
			// A container gone meanwhile counts as terminated, as in the single-container form.
			NodeMetadata nmd = refreshed.get(c.getId());
			statuses.put(c, nmd == null ? Status.TERMINATED : nmd.getStatus());
		});
		return statuses;
	}

	/**
	 * Builds Docker template options from the config group, then launches in rounds until n new
	 * containers are running in the group. Containers that fail to run or have a bad address are
	 * excluded and replaced. Only containers that were not already running before the call are
	 * returned, trimmed to at most n.
	 */
	@Override
	public Set<? extends NodeMetadata> launchContainers(String group,
			int n,
			String configGroup,
			Set<String> tags,
			Map<String, String> labels,
			Map<String, Object> env)
			throws Exception {
		DockerTemplateOptions dto = DockerTemplateOptions.Builder.userMetadata(Collections.emptyMap());
		ContainerConfigGroup configGroupOptions = getGroupConfig(configGroup);
		if (!configGroupOptions.getMount().isEmpty()) {
			dto = dto.volumes(configGroupOptions.getMount());
		}

		dto = addDockerNetwork(dto, configGroupOptions);

		// Every launched container is privileged and keeps stdin open.
		dto.privileged(true);
		dto.openStdin(true);

		Map<String, String> labelsTemp = new HashMap<>(labels != null ? labels : Collections.emptyMap());
		// The tag set is stored as JSON under this fixed label key, alongside any caller labels.
		labelsTemp.put("__cirya_tags_label__", gsonWrapper.toJson(tags));

		dto.overrideLoginCredentials(
				LoginCredentials
						.builder()
						.authenticateSudo(configGroupOptions.isAuthenticateSudo())
						.identity(configGroupOptions.getRootUser())
						.credential(configGroupOptions.getRootUserPassword())
						.build()
		);
		List<String> envStrings = new ArrayList<>();
		env.forEach((name, value) -> {
			envStrings.add(String.format("%s=%s", name, ObjectUtils.toString(value)));
		});
		// The released jclouds sends no container labels, so they travel in the environment.
		envStrings.add(LabeledContainerToNodeMetadata.LABELS_ENV + "=" + gsonWrapper.toJson(labelsTemp));
		// Each env entry becomes "name=value", with the value rendered by ObjectUtils.toString.
		dto.env(envStrings.toArray(new String[0]));
		Set<Integer> exposedPorts = new HashSet();
		// Port 22 is always exposed; the group's public ports are added, and the set removes
		// duplicates such as a configured 22.
		exposedPorts.add(22);
		if (!CollectionUtils.isEmpty(configGroupOptions.getPublicPorts()))
			exposedPorts.addAll(configGroupOptions.getPublicPorts());
		dto.inboundPorts(ArrayUtils.toPrimitive(exposedPorts.toArray(new Integer[0])));

		// By default this is the group's image with a leading "/" removed; subclasses may override
		// it.
		String image = installDockerImage(configGroupOptions);
		// Split the image reference into name and version tag
		boolean hasVersion = image.matches(".*:[^:/]+\\s*$");

		// The default network hook does nothing; after a failed round it is called again with
		// forced removal.
		createDockerNetwork(configGroupOptions, false);

		// For "repo/os:7.2" the name is "repo/os" and the version "7.2". For "host:5000/os" the
		// text after the last colon contains "/", so the whole string is the name and the version
		// is "latest".
		String imageName = hasVersion ?
				image.replaceAll(":[^:/]+\\s*$", "") : image;
		String osVersion = hasVersion ? image.replaceAll(".*:", "") : "latest";
		Template template =
				dockerComputeServiceCreator
					.getDockerComputeService()
					.templateBuilder()
					.options(dto)
					.imageNameMatches(imageName)
					.osVersionMatches(osVersion)
					.build();
		// The target is n plus the running group containers present now; those existing ones stay
		// in the count but are removed from the result.
		Set<? extends NodeMetadata> prevContainers = getContainersInGroup(group);
		Set<? extends NodeMetadata> runningContainers = new HashSet<>(prevContainers);
		// Decremented on each failed round before the check, so the sixteenth failure throws.
		int errorRetriesMax = 15;
		Set<NodeMetadata> badIpCleanup = new HashSet<>();
		while (runningContainers.size() < n + prevContainers.size()) {
			Set<NodeMetadata> launchedContainers = new HashSet<>();
			try {
				int toLaunch = n + prevContainers.size() - runningContainers.size();
				// With more than one worker, the whole shortfall is requested in one call;
				// otherwise containers are created one per call. For example a shortfall of 3
				// gives three calls of 1.
				int batchSize = containerPoolConfig.getNumWorkers() > 1 ? toLaunch : 1;
				int batchCount = toLaunch / batchSize;
				for (int i =0; i< batchCount; i++) {
					launchedContainers.addAll(
							dockerComputeServiceCreator
									.getDockerComputeService()
									.createNodesInGroup(
											group, batchSize, template
									)
					);
				}
				if (toLaunch % batchSize > 0)
					launchedContainers.addAll(
						dockerComputeServiceCreator
								.getDockerComputeService()
								.createNodesInGroup(
										group, toLaunch % batchSize, template
								)
					);

			} catch (Throwable e) {
				log.warn("Container launch failed: ", e);
				// A failed create call may still have started some containers, so after a 2 second
				// pause every group container not already in the running set counts as launched in
				// this round.
				createDockerNetwork(configGroupOptions, true);
				errorRetriesMax--;
				Thread.sleep(2000);
				if (errorRetriesMax < 0) {
					throw new RuntimeException(e);
				}
				Set<String> oldRunningIds =
						runningContainers.stream().map(c -> c.getId()).collect(Collectors.toSet());
				launchedContainers = getContainersInGroup(group)
						.stream()
						.filter(c -> !oldRunningIds.contains(c.getId()))
						.collect(Collectors.toSet());
			}
			Set<String> launchedContainerIds = launchedContainers.stream().map(nmd -> nmd.getId()).collect(
					Collectors.toSet());
			launchedContainerIds.stream().forEach(id -> {
				log.info("Container launched with id : {} ", id);
			});
			// Polls every 100 ms until all launched ids are running or
			// CONTAINER_RUNNING_WAIT_TIMEOUT has elapsed; the loop exits either way.
			long endTime = System.currentTimeMillis() + CONTAINER_RUNNING_WAIT_TIMEOUT;
			Set<String> runningContainerIds = new HashSet<>();
			while(endTime > System.currentTimeMillis() &&
					!runningContainerIds.containsAll(launchedContainerIds)) {
				runningContainerIds = getContainersInGroup(group).stream().map(c -> c.getId()).collect(
						Collectors.toSet());
				if(runningContainerIds.containsAll(launchedContainerIds)) {
					break;
				}
				log.info("Waiting for containers to get in running state: Running {}", runningContainerIds);
				log.info("Waiting for containers to get in running state: Launched {}", launchedContainerIds);
				Thread.sleep(100);
			}
			runningContainers = getContainersInGroup(group);
			Set<String> definitelyRunningContainerIds =
					runningContainers.stream().map(c -> c.getId()).collect(Collectors.toSet());
			// Launched containers still not running after the wait are destroyed at once and
			// recorded in blackListedContainers so they are not counted again.
			Set<? extends NodeMetadata> incorrectlyWorking =
					launchedContainers
							.stream()
							.filter(c -> !definitelyRunningContainerIds.contains(c.getId()))
							.collect(Collectors.toSet());
			Set<? extends NodeMetadata> badIpContainers =
					launchedContainers
							.stream()
							.filter(
									c -> {
										Set<String> ips = new HashSet<>();
										ips.addAll(c.getPrivateAddresses());
										MutableBoolean badIp = new MutableBoolean();
										ips.forEach(
												ip -> {
													if (ip.trim().endsWith(".0")) {
														badIp.setValue(true);
													}
												}
										);
										return badIp.toBoolean();
									}
							)
							.collect(Collectors.toSet());
			if (!incorrectlyWorking.isEmpty()) {
				log.info("Deleted incorrectly working containers {}", incorrectlyWorking);
				destroyContainers(incorrectlyWorking);
				blackListedContainers.addAll(
						incorrectlyWorking.stream().map(c -> c.getId()).collect(Collectors.toSet()));
			}
			if(!badIpContainers.isEmpty()) {
				// Bad-address containers are recorded in blackListedContainers at once but
				// destroyed in batches, once more than 10 have been gathered, with the rest
				// destroyed after the loop.
				badIpCleanup.addAll(badIpContainers);
				blackListedContainers.addAll(
						badIpContainers.stream().map(c -> c.getId()).collect(Collectors.toSet()));
			}
			if(badIpCleanup.size() > 10) {
				log.info("Deleted invalid ip containers {}", badIpCleanup);
				destroyContainers(badIpCleanup);
				badIpCleanup.clear();
			}
			// Dropping recorded ids makes the next round launch replacements for them.
			runningContainers = runningContainers
					.stream()
					.filter(c -> !blackListedContainers.contains(c.getId()))
					.collect(Collectors.toSet());
		}
		if(!badIpCleanup.isEmpty()) {
			log.info("Deleted invalid ip containers {}", badIpCleanup);
			destroyContainers(badIpCleanup);
			badIpCleanup.clear();
		}
		// The sorted set from getContainersInGroup is mutable, so the previous containers can be
		// removed from it directly.
		runningContainers = getContainersInGroup(group);
		runningContainers.removeAll(prevContainers);
		// If more than n new containers run, the surplus is taken from the front of the set.
		// Because the set is sorted by start time, the earliest-started new containers are
		// destroyed.
		if (runningContainers.size() > n) {
			int toRemoveCount = runningContainers.size() - n;
			Set<NodeMetadata> toRemove = new HashSet<>();
			Iterables.addAll(toRemove, Iterables.limit(runningContainers, toRemoveCount));
			destroyContainersInternal(toRemove);
			Thread.sleep(500);
			runningContainers.removeAll(toRemove);
		}
		return runningContainers;
	}

	/**
	 * Hook for subclasses to attach network settings; here the options are returned unchanged.
	 */
	protected DockerTemplateOptions addDockerNetwork(DockerTemplateOptions dto, ContainerConfigGroup configGroupOptions) {
		return dto;
	}

	/**
	 * Suspends the containers one at a time by id; the first failure stops the rest.
	 */
	@Override
	public void pauseContainers(Set<? extends NodeMetadata> nodes) throws Exception {
		nodes.stream().forEach(node -> dockerComputeServiceCreator
				.getDockerComputeService()
				.suspendNode(node.getId()));
	}

	@Override
	public void unpauseContainers(Set<? extends NodeMetadata> nodes) throws Exception {
		nodes.stream().forEach(node -> dockerComputeServiceCreator
				.getDockerComputeService()
				.resumeNode(node.getId()));
	}

	/**
	 * Resumes in parallel only the containers whose stored status is SUSPENDED, wrapping any
	 * failure with the container id.
	 */
	@Override
	public void unpauseSuspended(Set<? extends NodeMetadata> containers) {
		containers
			.parallelStream()
			.forEach(
					container -> {
						try {
							if (container.getStatus() == Status.SUSPENDED) {
								unpauseContainers(ImmutableSet.of(container));
							}
						} catch (Exception e) {
							throw new RuntimeException(
									"Error unpausing container" + container.getId(),
									e
							);
						}
					}
			);
	}

	@Override
	public Set<? extends Image> listImages() throws Exception {
		return dockerComputeServiceCreator.getDockerComputeService().listImages();
	}

	@Override
	public void registerImage(String name,
			File dockerFile,
			File dockerFolder) throws Exception {
		// Builds without a registry, passing null.
		registerImage(name, dockerFile, dockerFolder, null);
	}

	/**
	 * Trims, then removes only the first "/", so " /img " gives "img". A name without a leading
	 * slash is returned untrimmed.
	 */
	protected String normalizeBuildImageName(String name) {
		// Strip a leading "/" from the image name
		if (name.trim().startsWith("/"))
			return name.trim().replaceFirst(
				"/",
				""
		);
		return name;
	}

	/**
	 * Checks the inputs, tars them into a temp file and sends it to the Docker build API, tagged
	 * with the normalized name. The build output is read in full and logged, and output containing
	 * "errorDetail" is treated as a failed build.
	 */
	@Override
	public void registerImage(String name,
			File dockerFile,
			File dockerFolder,
			String registry) throws Exception {
		Injector serviceInjector = dockerComputeServiceCreator.getServiceInjector();
		if (!dockerFile.canRead()) {
			throw new Exception("cannot read docker file " + dockerFile.getAbsolutePath());
		}
		if (!dockerFolder.isDirectory()) {
			throw new Exception("cannot read docker folder " + dockerFolder.getAbsolutePath());
		}

		File tempFile = File.createTempFile("cirya", "docker.tgz");
		InputStream output = null;
		try {
			createTarFile(dockerFile, dockerFolder, tempFile);
			output = serviceInjector.getInstance(DockerApi.class).getMiscApi().build(
					Payloads.newFilePayload(tempFile), BuildOptions.Builder.tag(normalizeBuildImageName(name)));
			String outputStr = IOUtils.toString(output, Charset.defaultCharset());
			log.info("{}", outputStr);
			// Clearing the reference marks the output as consumed, so the catch block does not try
			// to read it again.
			output = null;
			if (outputStr.contains("errorDetail")) {
				throw new Exception("error building image: " + name + " from: " + dockerFile + "\n" + outputStr);
			}
		} catch (Exception e) {
			// If the failure happened while the output was still unread, the exception is replaced
			// by one that carries the remaining build output.
			if(output != null) {
				e = new Exception("error building image: " + name + " from: " + dockerFile + "\n" + IOUtils
						.toString(output, Charset.defaultCharset()));
			}
			throw e;
		} finally {
			// The temp archive is deleted whether or not the build succeeded.
			tempFile.delete();
			if (output != null) {
				output.close();
			}
		}
	}

	@Override
	public Map<String, String> getLabels(NodeMetadata container) {
		// The anonymous TypeToken subclass captures the generic Map<String, String> type that Gson
		// needs for the parse.
		Type mapType = new TypeToken<Map<String, String>>() {
			private static final long serialVersionUID = 1L;
		}.getType();
		// Parses the JSON held under the "labels" user metadata key.
		return gsonWrapper.fromJson(container.getUserMetadata().get("labels"), mapType);
	}

	@Override
	public String getContainerServiceEndpoint() {
		return dockerComputeServiceCreator.getServiceEndpoint();
	}

	@Override
	public void checkFixContainerSetup() throws Exception {
		ComputeService computeService = dockerComputeServiceCreator
				.getDockerComputeService();
		if (computeService == null) {
			throw new RuntimeException("Error connecting to docker service at " +
					getContainerServiceEndpoint());
		}
		// Query the containers from the docker service.
		getContainers();
	}

	/**
	 * Orders by start time, then name, and returns a LinkedHashSet that keeps that order; a null
	 * input gives an empty set.
	 */
	private Set<? extends NodeMetadata> sortContainers(Set<? extends NodeMetadata> containers) {
		List<? extends NodeMetadata> sortedContainers =
				new ArrayList<>(containers == null ? Collections.emptySet() : containers);
		sortedContainers.sort(
				(n1, n2) -> {
					int timeCompare = getStartTime(n1).compareTo(getStartTime(n2));
					if (timeCompare != 0) {
						return timeCompare;
					}
					return n1.getName().compareTo(n2.getName());
				}
		);
		return new LinkedHashSet<>(sortedContainers);
	}

	private String normalizeImageName(ContainerConfigGroup groupConfig)
			throws Exception {
		String image = groupConfig.getImage();
		// Removes one leading slash, e.g. "/repo/os:7" becomes "repo/os:7".
		image = image.replaceAll("^/", "");
		return image;
	}

	/**
	 * Hook for subclasses to prepare an image; here it only returns the normalized image name.
	 */
	protected String installDockerImage(ContainerConfigGroup groupConfig)
			throws Exception {
		return normalizeImageName(groupConfig);
	}

	/**
	 * Destroys containers in parallel on the common ForkJoin pool, one task per container. Each
	 * task keeps calling destroy until the container's fresh metadata is gone or no longer
	 * RUNNING. A failed destroy call is followed by a one-second pause before the status check.
	 * invokeAll waits for every task, and the first task failure is rethrown as a
	 * RuntimeException.
	 */
	private void destroyContainersInternal(Set<? extends NodeMetadata> containers)
			throws Exception {
		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		containers
				.stream()
				.forEach(
						container -> tasks.add(
								() -> {
									boolean isRunning = true;
									do {
										try {
											dockerComputeServiceCreator
																.getDockerComputeService()
																.destroyNode(container.getId());
										} catch (Exception e) {
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e1) {
												throw new RuntimeException(e);
											}
										}
										NodeMetadata nmd = dockerComputeServiceCreator
																				  .getDockerComputeService()
																				  .getNodeMetadata(
																						container
																								.getId());
										isRunning = nmd != null && nmd.getStatus()
										.equals(Status.RUNNING);
									} while(isRunning);
									return null;
								}
						)
				);
		pool
				.invokeAll(tasks)
				.forEach(
						future -> {
							try {
								future.get();
							} catch (InterruptedException | ExecutionException e) {
								throw new RuntimeException(e);
							}
						}
				);
	}

	/**
	 * Unknown groups throw instead of returning null; callers such as getContainersInGroup depend
	 * on that.
	 */
	private ContainerConfigGroup getGroupConfig(String group) {
		ContainerConfigGroup groupConfig = containerConfig
				.getGroups()
				.get(group);
		if (groupConfig == null) {
			throw new RuntimeException("Group " + group + " does not exist");
		}
		return groupConfig;
	}

	/**
	 * Hook for subclasses; forceNetworkRemove is true when it is called after a failed launch
	 * round.
	 */
	protected void createDockerNetwork(ContainerConfigGroup groupConfig, boolean forceNetworkRemove)
			throws Exception {
	}

	/**
	 * Builds the jclouds Docker compute service on a thread started by its constructor. The
	 * getters poll every 10 ms until setup ends. initializationDone is set in finally, so waiting
	 * callers stop even when setup failed.
	 */
	private class ComputeServiceCreator {
		/**
		 * Set at the end of a successful initialization and cleared by close.
		 */
		private final AtomicReference<ComputeService> dockerComputeService = new AtomicReference<>();
		private final AtomicBoolean  initializationDone = new AtomicBoolean(false);
		private       String         serviceEndPoint;
		private       Injector serviceInjector;

		public ComputeServiceCreator() {
			new Thread(() -> {
				try {
					initializeComputeService();
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					initializationDone.set(true);
				}
			}).start();
		}

		/**
		 * Gives the context builder the bundled cert and key, the logging, SSH and credential
		 * modules and the pool's bindings. It then checks that the pool has nodes, reads the
		 * endpoint, builds the injector and takes the ComputeService from it.
		 */
		private void initializeComputeService()
				throws Exception {
			ClassLoader classLoader = getClass().getClassLoader();
			File certFile = new File(classLoader.getResource(DUMMY_CERT).getFile());
			File privateKeyFile = new File(classLoader.getResource(DUMMY_PRIV_KEY).getFile());
			EndpointProvider endpointProvider = new EndpointProvider();
			ContextBuilder contextBuilder =
					ContextBuilder.newBuilder("docker");
			// The builder gets the bundled cert and key and the modules here. The real endpoint is
			// only known after the pool's infrastructure nodes are read; the injector is built
			// with it further down.
			contextBuilder
					.credentials(certFile.getPath(), privateKeyFile.getPath())
					.modules(ImmutableSet.of(new SLF4JLoggingModule(),
							new SshjSshClientModule(),
							new CredentialStoreModule(),
							new InfrastructureServiceInstanceModule(infrastructureService),
							new AbstractModule() {
								@Override
								protected void configure() {
									bind(TemplateProcessor.class).toInstance(
											templateProcessor);
									bind(Integer.class).annotatedWith(Names.named(
											"jclouds.so-timeout")).toInstance(
											60 * 60 * 1000);
									bind(String.class).annotatedWith(Names.named("com.aerospike.cirya.config.CiryaConfig.configFilePath")).toInstance(configFilePath);
									bind(String.class).annotatedWith(
											Names.named("com.aerospike.cirya.jclouds.fixed.poolName")).toInstance(
											pool);
									bind(EndpointProvider.class).toInstance(endpointProvider);
									// Supplies the tags-to-credentials function that the Docker
									// node mapper injects under this name.
									bind(new TypeLiteral<Function<Set<String>, LoginCredentials>>() {
									}).annotatedWith(Names.named("org.jclouds.docker.compute.functions.ContainerToNodeMetadata.tagsToCredentials")).toInstance(new ContainerTagsToCredential());
									bind(Integer.class).annotatedWith(Names.named("jclouds.ssh.max-retries")).toInstance(2);
									// Container-to-node mapping is replaced by the labeled variant
									// wherever the base mapper is injected.
									bind(ContainerToNodeMetadata.class).to(LabeledContainerToNodeMetadata.class);
								}
							}));
			ensureMinWorkers();

			serviceEndPoint = getDockerServiceEndpoint();
			// The endpoint is stored in the already-bound provider before the injector is built,
			// so anything that gets the provider through injection sees the real endpoint.
			endpointProvider.serviceEndpoint = serviceEndPoint;
			contextBuilder.endpoint(serviceEndPoint);
			serviceInjector = contextBuilder.buildInjector();
			dockerComputeService.set(serviceInjector.getInstance(ComputeService.class));
		}

		/**
		 * Returns once setup has ended or the endpoint is known; it is null if setup failed before
		 * reading it.
		 */
		public String getServiceEndpoint() {
			while (!initializationDone.get() && serviceEndPoint == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {
				}
			}
			return serviceEndPoint;
		}

		public Injector getServiceInjector() {
			while (!initializationDone.get() && serviceInjector == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {
				}
			}
			return serviceInjector;
		}

		public void close() {
			if (dockerComputeService.get() != null) {
				dockerComputeService.get().getContext().close();
				dockerComputeService.set(null);
			}
		}

		/**
		 * After the background setup ends, a missing service triggers up to five synchronous setup
		 * attempts with 500 ms pauses, ignoring their exceptions, before giving up with a
		 * RuntimeException.
		 */
		public ComputeService getDockerComputeService() {
			while (!initializationDone.get()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {
				}
			}
			ComputeService s = dockerComputeService.get();
			int retries = 5;
			while(s == null && retries-- > 0) {
				try {
					initializeComputeService();
				} catch (Exception ignore) {}
				s = dockerComputeService.get();
				if(s !=null) break;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			if (s == null) {
				throw new RuntimeException(
						"Could not connect to docker service. Please check the endpoint ips and credentials.");
			}
			return s;
		}
	}

	/**
	 * Maps a container's tags to its config group through the tagger and returns that group's root
	 * user, password and sudo setting; a null or unconfigured group throws.
	 */
	public class ContainerTagsToCredential implements Function<Set<String>, LoginCredentials> {

		@Override
		public LoginCredentials apply(Set<String> tags) {
			String configGroup = configGroupTagger.getConfigGroup(tags);
			if (configGroup != null && containerConfig
					.getGroups()
					.containsKey(configGroup)) {
				ContainerConfigGroup configGroupOptions = containerConfig
						.getGroups()
						.get(configGroup);
				return LoginCredentials
						.builder()
						.identity(configGroupOptions.getRootUser())
						.authenticateSudo(configGroupOptions.isAuthenticateSudo())
						.credential(configGroupOptions.getRootUserPassword())
						.build();
			}
			throw new RuntimeException("Unknown config group for container");
		}
	}

	/**
	 * Holds the Docker endpoint bound into the jclouds injector; get returns null until
	 * initializeComputeService has written the endpoint.
	 */
	public static class EndpointProvider implements Provider<String> {
		private String serviceEndpoint;

		@Override
		public String get() {
			return serviceEndpoint;
		}
	}
}
