/*
 * Provides one container API over several pool-level container services, chosen per container
 * config group. The constructor builds a map from config group to pool service, where groups with
 * the same pool and group type share one service instance. A container is routed back to its
 * service through the config-group tag that launchContainers adds and configGroupTagger later
 * reads. Operations on many containers either split them by service or fan out over every distinct
 * service, run the parts in parallel, and wrap checked failures in RuntimeException. File transfer
 * and scripts go over pooled SSH clients and skip containers whose group is not SSH-able.
 */
package com.aerospike.cirya.container;

import com.aerospike.cirya.config.ClustersConfig;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.io.TemplateProcessor;
import com.aerospike.cirya.io.ssh.NodeMetadataToSshAccessor;
import com.aerospike.cirya.io.ssh.SshAccessor;
import com.aerospike.cirya.io.ssh.SshClientPool;
import com.aerospike.cirya.io.ssh.SshScriptExecutor;
import com.google.common.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;
import org.jclouds.io.payloads.InputStreamPayload;
import org.jclouds.json.internal.GsonWrapper;
import org.jclouds.ssh.SshClient;

@Singleton
public class JcloudsContainerService implements ContainerService {

	private final ContainerConfig containerConfig;
	private final SshScriptExecutor sshScriptExecutor;
	private final GsonWrapper gsonWrapper;
	private final TemplateProcessor templateProcessor;
	private final FilePathResolver filePathResolver;
	/**
	 * Filled once by the constructor and emptied only by close; several keys can point to the same
	 * service object, so callers that need each service once go through getAllInfraPoolServices.
	 */
	private final Map<String, InfraPoolContainerService> configGroupToPoolComputeService = new HashMap<>();
	private final InfraPoolContainerServiceProvider poolContainerServiceProvider;
	private final NodeMetadataToSshAccessor nodeMetadataToSshAccessor;
	private final SshClientPool containerSshClientPool;
	private final InfrastructureService infrastructureService;
	private final ConfigGroupTagger configGroupTagger;
	private final ClustersConfig clustersConfig;
	/**
	 * Guarded by synchronizing on this in close and isClosed; set only by close.
	 */
	private boolean isClosed = false;

	@Inject
	public JcloudsContainerService(InfrastructureService infrastructureService, ContainerConfig containerConfig,
			ClustersConfig clustersConfig, SshClientPool containerSshClientPool,
			NodeMetadataToSshAccessor nodeMetadataToSshAccessor, SshScriptExecutor sshScriptExecutor,
			ConfigGroupTagger configGroupTagger, GsonWrapper gsonWrapper, TemplateProcessor templateProcessor,
			FilePathResolver filePathResolver, InfraPoolContainerServiceProvider poolContainerServiceProvider)
			throws Exception {
		this.infrastructureService = infrastructureService;
		this.containerConfig = containerConfig;
		this.templateProcessor = templateProcessor;
		this.clustersConfig = clustersConfig;
		this.nodeMetadataToSshAccessor = nodeMetadataToSshAccessor;
		this.containerSshClientPool = containerSshClientPool;
		this.sshScriptExecutor = sshScriptExecutor;
		this.gsonWrapper = gsonWrapper;
		this.filePathResolver = filePathResolver;
		this.poolContainerServiceProvider = poolContainerServiceProvider;
		this.configGroupTagger = configGroupTagger;
		// Must run last in the constructor, because it reads infrastructureService,
		// containerConfig and poolContainerServiceProvider.
		createPoolContainerServices();
	}

	/**
	 * Creates one service per distinct (pool, type) pair and maps every config group to it. For
	 * example, groups "a" and "b" both on pool "p" with the same type share one service, while "c"
	 * on "p" with another type gets its own.
	 */
	private void createPoolContainerServices() {
		Map<PoolComputeServiceKey, InfraPoolContainerService> poolToPoolComputeService = new HashMap<>();
		String defaultPool = infrastructureService.getDefaultPool();
		for (Map.Entry<String, ContainerConfigGroup> entry : containerConfig.getGroups().entrySet()) {
			String configGroup = entry.getKey();
			ContainerConfigGroup groupOptions = entry.getValue();
			// A group that names no pool falls back to the infrastructure's default pool, so the
			// key and the pool config lookup both use that name.
			String pool = groupOptions.getPool() == null ? defaultPool : groupOptions.getPool();
			ContainerConfigGroup.ContainerGroupType type = groupOptions.getType();
			PoolComputeServiceKey key = new PoolComputeServiceKey(pool, type);
			if (!poolToPoolComputeService.containsKey(key)) {
				// The pool config may be absent from getPools; the provider then receives null.
				ContainerPoolConfig poolConfig = containerConfig.getPools().get(pool);
				poolToPoolComputeService.put(key, poolContainerServiceProvider.create(pool, type, poolConfig));
			}
			configGroupToPoolComputeService.put(configGroup, poolToPoolComputeService.get(key));
		}
	}

	@Override
	public void checkFixContainerSetup() throws Exception {
		synchronized (this) {
			// Runs the check once per distinct pool service in parallel; the synchronized block
			// keeps it from overlapping with close.
			getAllInfraPoolServices().parallelStream().forEach(poolContainerService -> {
				try {
					poolContainerService.checkFixContainerSetup();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
	}

	@Override
	public void copyFile(Set<? extends NodeMetadata> containers, File file, String destination, boolean copyAsRoot)
			throws Exception {
		// The path is resolved once, and each container's upload then opens its own stream on that
		// resolved file.
		File fileToCopy = filePathResolver.resolve(file);
		copyContent(containers, () -> {
			try {
				return new BufferedInputStream(new FileInputStream(fileToCopy));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}, destination, copyAsRoot);
	}

	@Override
	public void copyFileToCluster(String group, File file, String destination, boolean copyAsRoot) {
		try {
			copyFile(getContainersInCluster(group), file, destination, copyAsRoot);
		} catch (Exception e) {
			throw new RuntimeException("Exception getting containers in group: " + group, e);
		}
	}

	/**
	 * Copy directory with files recursively
	 * 
	 * @param containers      the containers on which to copy
	 * @param dir             the directory to copy from
	 * @param destinationDir  the destination path for the copied directory
	 * @param copyAsRoot      true if this should be done as the root user
	 */
	@Override
	public void copyDir(Set<? extends NodeMetadata> containers, File dir, String destinationDir, boolean copyAsRoot)
			throws Exception {
		// The parameter is reassigned to the resolved path, so both the directory check and
		// dir.getName() below use the resolved directory.
		dir = filePathResolver.resolve(dir);

		if (!dir.isDirectory()) {
			throw new Exception("Not a directory " + dir.getAbsolutePath());
		}
		// Create the final directory on all the containers
		Map<? extends NodeMetadata, ExecResponse> responses = runScript(containers,
				"mkdir -p " + destinationDir + "/" + dir.getName(), copyAsRoot);
		// A non-zero exit on any container aborts before any file is copied. Containers that are
		// not SSH-able report status 0 from runScript and pass this check.
		responses.forEach((container, response) -> {
			if (response.getExitStatus() != 0) {
				throw new RuntimeException(String.format("Error creating directory '%s' on container '%s'",
						destinationDir, container.getName()));
			}
		});

		for (File file : dir.listFiles()) {
			String fileDest = String.format("%s/%s/%s", destinationDir, dir.getName(), file.getName());
			if (file.isFile()) {
				copyFile(containers, file, fileDest, copyAsRoot);
			} else if (file.isDirectory()) {
				copyDir(containers, file, String.format("%s/%s", destinationDir, dir.getName()), copyAsRoot);
			}
		}
	}

	@Override
	public void copyDirToCluster(String cluster, File dir, String destinationDir, boolean copyAsRoot) throws Exception {
		copyDir(getContainersInCluster(cluster), dir, destinationDir, copyAsRoot);
	}

	@Override
	public void copyContent(Set<? extends NodeMetadata> containers, Provider<InputStream> contentProvider,
			String destination, boolean copyAsRoot) {
		// Builds one task per container, runs them all on the common pool, and then waits on every
		// future so that the first failure is rethrown.
		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		containers.forEach(container -> {
			tasks.add(() -> {
				// Containers whose config group is not SSH-able are skipped without error;
				// getConfigGroup throws if the container carries no config-group tag.
				if (!isSshAble(container)) {
					return null;
				}
				SshAccessor accessor = nodeMetadataToSshAccessor.apply(container);
				SshClient sshClient;
				try {
					// The borrowed client must be returned to the pool for the same accessor,
					// which the finally block below does whether or not the upload succeeds.
					sshClient = containerSshClientPool.borrowObject(accessor);
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
				String copyDestination = destination;
				try {
					if (copyAsRoot) {
						// For a root copy the content is first written to a unique temporary path
						// as the SSH user, and then moved into place with a root command after the
						// client goes back to the pool.
						copyDestination = "/tmp/copy-" + UUID.randomUUID().toString();
					}
					// The provider is called once per container, so it must hand out a new stream
					// each time; a shared stream would be used up by the first upload.
					InputStreamPayload payload = new InputStreamPayload(contentProvider.get());
					try {
						sshClient.put(copyDestination, payload);
					} finally {
						if (payload != null) {
							payload.release();
						}
					}
				} catch (Exception e) {
					throw new RuntimeException("Error copying file on to container: " + container.getId(), e);
				} finally {
					containerSshClientPool.returnObject(accessor, sshClient);
				}

				if (copyAsRoot) {
					// The paths are wrapped in single quotes, so a destination that itself
					// contains a single quote breaks the command.
					ExecResponse response = sshScriptExecutor.execScript(container,
							String.format("mv '%s' '%s'", copyDestination, destination), true);
					if (response.getExitStatus() != 0) {
						throw new RuntimeException("Error copying file on to container: " + container.getId() + "\n"
								+ response.toString());
					}
				}
				return null;
			});
		});

		// invokeAll waits for every task to finish, so each upload has ended, with or without
		// error, before the first failure is rethrown.
		pool.invokeAll(tasks).forEach(future -> {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public void copyContentToCluster(String group, Provider<InputStream> contentProvider, String destination,
			boolean copyAsRoot) {
		try {
			copyContent(getContainersInCluster(group), contentProvider, destination, copyAsRoot);
		} catch (Exception e) {
			throw new RuntimeException("Exception getting containers in group: " + group, e);
		}
	}

	@Override
	public void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception {
		// Containers are split by pool service, and each service destroys its own share in
		// parallel. Containers whose config group has no service are left out of the split.
		groupContainersByService(containers).entrySet().parallelStream().forEach((entry) -> {
			try {
				entry.getKey().destroyContainers(entry.getValue());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public void destroyContainers(String group) throws Exception {
		Set<? extends NodeMetadata> containers = getContainersInCluster(group);
		destroyContainers(containers);
	}

	@Override
	public int getContainerCount() throws Exception {
		return getContainers().size();
	}

	@Override
	public int getContainerCountInCluster(String group) throws Exception {
		return getContainersInCluster(group).size();
	}

	@Override
	public Set<? extends NodeMetadata> getContainers() throws Exception {
		return getContainers(false);
	}

	@Override
	public Set<? extends NodeMetadata> getContainers(boolean includePaused) {
		// Results from services running in parallel are added at the same time, hence the
		// synchronized set. A service shared by several config groups is queried once for each of
		// them, and the set absorbs the repeated containers.
		Set<NodeMetadata> containers = Collections.synchronizedSet(new HashSet<NodeMetadata>());
		configGroupToPoolComputeService.values().parallelStream().forEach(containerService -> {
			try {
				containers.addAll(containerService.getContainers(includePaused));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The returned set is ordered by start time, not in the order in which the services
		// answered.
		return sortContainers(containers);
	}

	@Override
	public Set<? extends NodeMetadata> getContainersInCluster(String group) throws Exception {
		return getContainersInCluster(group, false);
	}

	/**
	 * When the cluster's configuration names a config group, only that group's service is asked.
	 * Otherwise, for example for a cluster missing from the config, every distinct service is
	 * searched for containers in the group.
	 */
	@Override
	public Set<? extends NodeMetadata> getContainersInCluster(String group, boolean includePaused) throws Exception {
		Set<NodeMetadata> containers = Collections.synchronizedSet(new LinkedHashSet<NodeMetadata>());
		String configGroup = null;
		GenericClusterConfig clusterConfig = clustersConfig.getClusters().get(group);
		if (clusterConfig != null) {
			configGroup = clusterConfig.getGroup();
		}
		if (!StringUtils.isBlank(configGroup)) {
			InfraPoolContainerService containerService = getContainerServiceForGroup(configGroup);
			containers.addAll(containerService.getContainersInGroup(group, includePaused));
		} else {
			getAllInfraPoolServices().parallelStream().forEach(containerService -> {
				try {
					containers.addAll(containerService.getContainersInGroup(group, includePaused));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		return sortContainers(containers);
	}

	@Override
	public NodeMetadata getContainerWithId(String containerId) throws Exception {
		// Collects the answer from every distinct service and returns one element of the set.
		// Which element that is, when several services return different values, depends on set
		// iteration order.
		Set<NodeMetadata> containers = Collections.synchronizedSet(new HashSet<>());
		getAllInfraPoolServices().parallelStream().forEach(containerService -> {
			try {
				containers.add(containerService.getContainerWithId(containerId));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return containers.iterator().next();
	}

	@Override
	public Map<String, NodeMetadata> getContainerWithIds(Set<String> containerIds) throws Exception {
		Map<String, NodeMetadata> containerIdToMetadata = Collections.synchronizedMap(new HashMap<>());
		getAllInfraPoolServices().parallelStream().forEach(containerService -> {
			try {
				Map<String, NodeMetadata> partial = containerService.getContainerWithIds(containerIds);
				for (Map.Entry<String, NodeMetadata> entry : partial.entrySet()) {
					// An id that already has metadata from another service is not overwritten.
					if (containerIdToMetadata.get(entry.getKey()) == null) {
						containerIdToMetadata.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return containerIdToMetadata;
	}

	@Override
	public Map<String, NodeMetadata> getContainerWithIdsForCluster(String cluster, Set<String> containerIds)
			throws Exception {
		String configGroup = null;
		GenericClusterConfig clusterConfig = clustersConfig.getClusters().get(cluster);
		if (clusterConfig != null) {
			configGroup = clusterConfig.getGroup();
		}
		// A cluster with no config entry or a blank config group yields an empty map rather than
		// an error.
		if (StringUtils.isBlank(configGroup)) {
			return Collections.emptyMap();
		}
		InfraPoolContainerService containerService = getContainerServiceForGroup(configGroup);
		return containerService.getContainerWithIds(containerIds);
	}

	@Override
	public void getFile(NodeMetadata container, String source, String destination) throws Exception {
		File file = filePathResolver.resolve(new File(destination));
		// If the destination is an existing directory, the file is named after the last part of
		// the source path. For example, source "/var/log/app.log" with destination "out" becomes
		// "out/app.log".
		if (file.isDirectory()) {
			file = new File(file, new File(source).getName());
		}
		if (!file.exists()) {
			// mkdir creates only the immediate parent, not missing ancestors above it.
			file.getParentFile().mkdir();
			file.createNewFile();
		}
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			getContent(container, source, outStream);
		} finally {
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	@Override
	public void getContent(NodeMetadata container, String source, OutputStream out) {
		// Non-SSH-able containers are skipped, which leaves the output stream untouched and,
		// through getFile, leaves an empty local file.
		if (!isSshAble(container)) {
			return;
		}

		try {
			SshAccessor accessor = nodeMetadataToSshAccessor.apply(container);
			SshClient sshClient = containerSshClientPool.borrowObject(accessor);
			try {
				// The remote stream is closed before the client goes back to the pool, because the
				// inner finally runs before the outer one.
				InputStream inStream = sshClient.get(source).openStream();
				try {
					IOUtils.copy(inStream, out);
				} finally {
					if (inStream != null) {
						inStream.close();
					}
				}
			} finally {
				containerSshClientPool.returnObject(accessor, sshClient);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error copying file from container: " + container.getId(), e);
		}
	}

	@Override
	public void getFile(Set<? extends NodeMetadata> containers, String source, String destination) throws Exception {
		// Each task calls the single-container getFile with the same source and destination.
		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		containers.stream().forEach((container) -> {
			tasks.add(() -> {
				try {
					getFile(container, source, destination);
					return null;
				} catch (Exception e) {
					throw new RuntimeException("Error copying file from container: " + container.getId(), e);
				}
			});
		});

		pool.invokeAll(tasks).forEach((future) -> {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public String getImageName(NodeMetadata container) {
		String imageName = container.getUserMetadata().get("image-name");
		// Uses the "image-name" metadata when present and non-blank, and otherwise the jclouds
		// image id.
		return StringUtils.isBlank(imageName) ? container.getImageId() : imageName;
	}

	@Override
	public List<Port> getPortBindings(NodeMetadata container) {
		// The bindings are stored as JSON in the container's user metadata; missing or blank JSON
		// means no bindings.
		String portJson = container.getUserMetadata().get("port-bindings");
		if (StringUtils.isBlank(portJson)) {
			return Collections.emptyList();
		}

		// Convert the json string to Port object
		Type listType = new TypeToken<ArrayList<Map<String, Object>>>() {
			private static final long serialVersionUID = 1L;
		}.getType();
		List<Port> bindings = new ArrayList<>();
		List<Map<String, Object>> portBinding = gsonWrapper.fromJson(portJson, listType);
		portBinding.forEach(e -> bindings.add(Port.create(e.get("IP").toString(),
				(int) NumberUtils.toDouble(e.get("PrivatePort").toString()),
				(int) NumberUtils.toDouble(e.get("PublicPort").toString()), e.get("Type").toString())));
		return bindings;
	}

	@Override
	public Map<NodeMetadata, List<Port>> getPortBindings(Set<? extends NodeMetadata> containers) {
		if (containers.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<NodeMetadata, List<Port>> result = new HashMap<>();
		containers.forEach(container -> {
			List<Port> portBindings = getPortBindings(container);
			// getPortBindings returns an empty list, not null, for a container without bindings,
			// so the fallback here keeps every value non-null.
			result.put(container, portBindings != null ? portBindings : Collections.emptyList());
		});
		return result;
	}

	@Override
	public LocalDateTime getStartTime(NodeMetadata container) {
		String startTimeStr = container.getUserMetadata().get("started-at");
		DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
		// A missing start time is replaced by the current time. A stored value such as
		// "...T10:00:00+02:00" keeps its own wall-clock time, 10:00, because LocalDateTime.from
		// drops the offset without converting it to the local zone.
		return StringUtils.isBlank(startTimeStr) ? LocalDateTime.now()
				: LocalDateTime.from(ZonedDateTime.parse(startTimeStr, formatter));
	}

	@Override
	public NodeMetadata.Status getStatus(NodeMetadata container) {
		// Looks up the service by the container's tagged config group; a group with no service
		// gives a NullPointerException here.
		return configGroupToPoolComputeService.get(getConfigGroup(container)).getStatus(container);
	}

	@Override
	public Map<? extends NodeMetadata, NodeMetadata.Status> getStatus(Set<? extends NodeMetadata> containers) {
		// The map is synchronized because the per-service results are merged from parallel
		// threads.
		Map<NodeMetadata, NodeMetadata.Status> statuses = Collections.synchronizedMap(new HashMap<>());
		Map<InfraPoolContainerService, Set<? extends NodeMetadata>> grouped = groupContainersByService(containers);
		grouped.entrySet().parallelStream().forEach((e) -> {
			InfraPoolContainerService service = e.getKey();
			Set<? extends NodeMetadata> serviceContainers = e.getValue();
			try {
				statuses.putAll(service.getStatus(serviceContainers));
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		});
		return statuses;
	}

	@Override
	public Set<? extends NodeMetadata> launchContainers(String group, int n, String configGroup,
			Map<String, String> labels, Map<String, Object> env) throws Exception {
		InfraPoolContainerService containerService = getContainerServiceForGroup(configGroup);
		Set<String> tags = new HashSet<String>();
		// The config-group tag added here is what getConfigGroup later reads, so every other
		// operation can route these containers back to this service.
		configGroupTagger.addConfigGroupTag(configGroup, tags);
		Set<? extends NodeMetadata> containers = containerService.launchContainers(group, n, configGroup, tags, labels,
				env);
		return sortContainers(containers);
	}

	@Override
	public void pauseContainers(Set<? extends NodeMetadata> nodes) {
		groupContainersByService(nodes).entrySet().parallelStream().forEach((entry) -> {
			try {
				entry.getKey().pauseContainers(entry.getValue());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public Map<? extends NodeMetadata, ExecResponse> runScript(Set<? extends NodeMetadata> containers, String script,
			boolean runAsRoot) throws Exception {
		Map<NodeMetadata, ExecResponse> responses = Collections.synchronizedMap(new HashMap<>());
		ForkJoinPool pool = ForkJoinPool.commonPool();
		List<Callable<Void>> tasks = new ArrayList<>();
		containers.stream().forEach((container) -> {
			tasks.add(() -> {
				try {
					if (isSshAble(container)) {
						responses.put(container, sshScriptExecutor.execScript(container, script, runAsRoot));
					} else {
						// A container that cannot be reached over SSH gets an empty response with
						// exit status 0, which callers such as copyDir treat as success.
						responses.put(container, new ExecResponse("", "", 0));
					}
					return null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		});
		pool.invokeAll(tasks).forEach((future) -> {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		});
		return responses;
	}

	private boolean isSshAble(NodeMetadata container) {
		// Throws if the container has no config-group tag or the tagged group is missing from
		// containerConfig.
		return getConfigGroupOptions(getConfigGroup(container)).isSshAble();
	}

	@Override
	public Map<? extends NodeMetadata, ExecResponse> runScriptOnCluster(String group, String script, boolean runAsRoot)
			throws Exception {
		// Only containers whose status is RUNNING receive the script; the others in the cluster
		// get no entry in the result.
		return runScript(getContainersInCluster(group).stream()
				.filter(nmd -> nmd.getStatus() == NodeMetadata.Status.RUNNING).collect(Collectors.toSet()), script,
				runAsRoot);
	}

	@Override
	public void unpauseContainers(Set<? extends NodeMetadata> containers) {
		groupContainersByService(containers).entrySet().parallelStream().forEach((entry) -> {
			try {
				entry.getKey().unpauseContainers(entry.getValue());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public void unpauseSuspended(Set<? extends NodeMetadata> containers) {
		groupContainersByService(containers).entrySet().parallelStream().forEach((entry) -> {
			try {
				entry.getKey().unpauseSuspended(entry.getValue());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public Set<? extends org.jclouds.compute.domain.Image> listImages(String group) throws Exception {
		// Merges the images of every distinct pool service into one set.
		Set<Image> images = Collections.synchronizedSet(new HashSet<>());
		getAllInfraPoolServices().parallelStream().forEach(containerService -> {
			try {
				images.addAll(containerService.listImages());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return images;
	}

	@Override
	public Map<String, String> getLabels(NodeMetadata container) {
		Type mapType = new TypeToken<Map<String, String>>() {
			private static final long serialVersionUID = 1L;
		}.getType();
		// Parses the "labels" JSON from user metadata into a string map.
		return gsonWrapper.fromJson(container.getUserMetadata().get("labels"), mapType);
	}

	@Override
	public boolean isRaw(NodeMetadata container) {
		// A container counts as raw unless its "is-container" metadata converts to true.
		// BooleanUtils accepts values such as "true", "yes" or "on", and a missing value counts as
		// false, which makes the container raw.
		return !BooleanUtils.toBoolean(container.getUserMetadata().get("is-container"));
	}

	@Override
	public String getContainerServiceEndpoint(String configGroup) {
		return getContainerServiceForGroup(configGroup).getContainerServiceEndpoint();
	}

	@Override
	public Map<String, ContainerConfigGroup> getConfigGroups() {
		// Returns a copy, so changes to the map do not reach containerConfig; the
		// ContainerConfigGroup values are the same objects.
		return new HashMap<>(containerConfig.getGroups());
	}

	/**
	 * Builds a map from pool service to that service's containers. Containers whose group maps to
	 * no service are dropped, and a container without a config-group tag makes getConfigGroup
	 * throw.
	 */
	private Map<InfraPoolContainerService, Set<? extends NodeMetadata>> groupContainersByService(
			Set<? extends NodeMetadata> containers) {
		Map<InfraPoolContainerService, Set<? extends NodeMetadata>> result = new HashMap<>();
		containers.forEach(container -> {
			InfraPoolContainerService computeService = configGroupToPoolComputeService
					.get(getConfigGroup(container));
			if (computeService != null) {
				// HashSet compares services by their own equals, so containers from groups that
				// share one service instance end up in a single set.
				if (!result.containsKey(computeService)) {
					result.put(computeService, new HashSet<>());
				}
				((Set<NodeMetadata>) result.get(computeService)).add(container);
			}
		});
		return result;
	}

	/**
	 * The config group comes only from the container's tags, as added by launchContainers, and a
	 * container without one is an error.
	 */
	private String getConfigGroup(NodeMetadata container) {
		String configGroup = getConfigGroupFromTags(container.getTags());
		if (configGroup == null) {
			throw new RuntimeException("Config group not found on container: " + container.getName());
		}
		return configGroup;
	}

	private String getConfigGroupFromTags(Set<String> tags) {
		return configGroupTagger.getConfigGroup(tags);
	}

	/**
	 * Unlike a direct map lookup, this fails with a message naming the group, including after
	 * close has cleared the map.
	 */
	private InfraPoolContainerService getContainerServiceForGroup(String configGroup) {
		InfraPoolContainerService service = configGroupToPoolComputeService.get(configGroup);
		if (service == null) {
			throw new RuntimeException("Unknown container group " + configGroup);
		}
		return service;
	}

	/**
	 * A null input gives an empty set. The comparator calls getStartTime on each comparison, so a
	 * container without a start time gets the current time each time it is compared and ranks
	 * after any recorded start time earlier than that.
	 */
	private Set<? extends NodeMetadata> sortContainers(Set<? extends NodeMetadata> containers) {
		List<? extends NodeMetadata> sortedContainers = new ArrayList<>(
				containers == null ? Collections.emptySet() : containers);
		sortedContainers.sort(Comparator.comparing(this::getStartTime));
		return new LinkedHashSet<>(sortedContainers);
	}

	private Set<InfraPoolContainerService> getAllInfraPoolServices() {
		// The copy removes duplicates, so a service shared by several config groups is visited
		// once.
		return new HashSet<>(configGroupToPoolComputeService.values());
	}

	@Override
	public void registerImage(String configGroup, String name, File dockerFile, File dockerFolder) throws Exception {
		InfraPoolContainerService service = getContainerServiceForGroup(configGroup);
		service.registerImage(name, dockerFile, dockerFolder);
	}

	@Override
	public void registerImages(Set<String> configGroups) throws Exception {
		// All names are checked before any image is built, so one unknown group fails the call
		// before any registration starts.
		for (String configGroup : configGroups) {
			if (!containerConfig.getGroups().containsKey(configGroup)) {
				throw new Exception("unknown config group " + configGroup);
			}
		}
		configGroups.forEach((configGroup) -> {
			ContainerConfigGroup configGroupOptions = containerConfig.getGroups().get(configGroup);
			// Groups without an image file are skipped; for the others the build folder is the
			// directory that holds the resolved image file.
			if (configGroupOptions.getImageFile() != null) {
				File imageFile = filePathResolver.resolve(configGroupOptions.getImageFile());
				try {
					registerImage(configGroup, configGroupOptions.getImage(), imageFile, imageFile.getParentFile());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public void registerImages() throws Exception {
		// Registers images for every configured config group.
		registerImages(containerConfig.getGroups().keySet());
	}

	@Override
	public void registerImage(String configGroup, String name, File dockerFile, File dockerFolder, String registry)
			throws Exception {
		InfraPoolContainerService service = getContainerServiceForGroup(configGroup);
		service.registerImage(name, dockerFile, dockerFolder, registry);
	}

	private ContainerConfigGroup getConfigGroupOptions(String configGroup) {
		ContainerConfigGroup groupConfig = containerConfig.getGroups().get(configGroup);
		if (groupConfig == null) {
			throw new RuntimeException("Group " + configGroup + " does not exist");
		}
		return groupConfig;
	}

	@Override
	public void close() {
		synchronized (this) {
			// Each distinct service is closed once. An IOException from one service stops the
			// loop, and then the map is not cleared and isClosed stays false.
			getAllInfraPoolServices().forEach(containerService -> {
				try {
					if (containerService != null) {
						containerService.close();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			// Once cleared, lookups by config group fail and getContainers returns an empty set.
			configGroupToPoolComputeService.clear();
			isClosed = true;
		}
	}

	@Override
	public boolean isClosed() {
		synchronized (this) {
			return isClosed;
		}
	}

	/**
	 * Lombok generates equals and hashCode from pool and groupType, which lets
	 * createPoolContainerServices use instances as HashMap keys to find an existing service for
	 * the same pair.
	 */
	@Getter
	@EqualsAndHashCode
	private class PoolComputeServiceKey {
		private final String pool;
		private final ContainerConfigGroup.ContainerGroupType groupType;

		public PoolComputeServiceKey(String pool, ContainerConfigGroup.ContainerGroupType groupType) {
			this.pool = pool;
			this.groupType = groupType;
		}
	}

}
