/*
 * Provisions and drives "generic" (non-Aerospike) clusters on containers or raw nodes through the
 * container service. Launch and repair share one sequence: detect each node's network interface
 * and store per-node parameters, copy or download then install an archive, copy configured files,
 * render configured templates, and start the activity. Every configured script is rendered per
 * node by runParameterizedCommand, whose parameters come from getConfParams layering cluster
 * params, the per-node data stored by initializeConfig, a helper, an optional script result and
 * caller overrides. Start, stop and abort first ask isServiceRunning, so each acts only on nodes
 * whose state needs changing.
 */
package com.aerospike.cirya.generic;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.aerospike.AerospikeService;
import com.aerospike.cirya.config.ClustersConfig;
import com.aerospike.cirya.container.ContainerConfig;
import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.generic.conf.ConfigProviderInput;
import com.aerospike.cirya.generic.conf.GenericHelperProvider;
import com.aerospike.cirya.infrastructure.InfrastructureService;
import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.io.TemplateProcessor;
import com.aerospike.cirya.scriptengine.ScriptEnginePool;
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
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadata.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JcloudsGenericService implements GenericService {
  private static final Logger log = LoggerFactory.getLogger(JcloudsGenericService.class);
  /**
   * Fixed path on every node where the archive is copied or downloaded; the install script
   * receives it as "archivePath".
   */
  private static final String INSTALLER_PATH = "/tmp/client.bin";
  /**
   * Containers launched here carry this label with GENERIC_TYPE as its value, and
   * retainClientContainers keeps only containers with that label value.
   */
  private static final String CIRYA_TYPE_LABEL = "cirya-type";
  private static final String GENERIC_TYPE = "generic";
  /**
   * Template rendered with an empty model and run as root on each node; initializeConfig takes the
   * interface name from the second line of its output.
   */
  public final static String INTERFACE_SCRIPT = "scripts/get-interface.sh.ftl";

  private final ClustersConfig config;
  private final ContainerConfig containerConfig;
  private final TemplateProcessor templateProcessor;
  private final ScriptEnginePool scriptEnginePool;
  /**
   * Not final because close() sets it to null; any call after close() that uses it will fail.
   */
  private ContainerService containerService;
  private final Injector injector;
  private final ContainerGenericInitialConfigProvider initialConfigProvider;
  private final FilePathResolver filePathResolver;

  @Inject
  public JcloudsGenericService(ContainerService containerService,
      ClustersConfig config,
      ContainerConfig containerConfig,
      TemplateProcessor templateProcessor,
      FilePathResolver filePathResolver,
      Injector injector,
      ContainerGenericInitialConfigProvider initialConfigProvider,
      ScriptEnginePool scriptEnginePool) {
    this.config = config;
    this.containerService = containerService;
    this.containerConfig = containerConfig;
    this.templateProcessor = templateProcessor;
    this.filePathResolver = filePathResolver;
    this.injector = injector;
    this.initialConfigProvider = initialConfigProvider;
    this.scriptEnginePool = scriptEnginePool;
  }

  /**
   * Synchronized so that concurrent calls close the container service only once; an IOException
   * from it is ignored and the field is still cleared, so a second close does nothing.
   */
  @Override
  public void close() {
    synchronized (this) {
      if (containerService != null) {
        try {
          containerService.close();
        } catch (IOException e) {}
        containerService = null;
      }
    }
  }

  @Override
  public void copyFile(Set<? extends NodeMetadata> containers, File file, String destination)
      throws Exception {
    containerService.copyFile(containers, file, destination, true);
  }

  /**
   * Groups containers by group.
   * @param containers containers to group
   * @return a map containing group to containers in that group mapping
   */
  public Map<String, Set<? extends NodeMetadata>> groupContainersByGroup(
      Set<? extends NodeMetadata> containers) {
    // Containers with the same group name share one set, e.g. nodes a and b in group "web" and c
    // in "db" give {web=[a,b], db=[c]}.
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

  @Override
  public void destroyContainers(Set<? extends NodeMetadata> containers) throws Exception {
    // run cleanup script for clusters.
    Map<String, Set<? extends NodeMetadata>> containersGroupMap = groupContainersByGroup(containers);
    // A group is looked up directly in the cluster map, so a group with no entry there, or with a
    // blank cleanup script, gets no cleanup and is simply destroyed below.
    containersGroupMap.forEach((group, groupedContainers) -> {
      GenericClusterConfig groupConfig = config.getClusters().get(group);
      if (groupConfig != null && !StringUtils.isBlank(groupConfig.getCleanupScript())) {
        // Only nodes reported RUNNING get the script, so stopped or paused nodes are destroyed
        // without cleanup.
        Map<? extends NodeMetadata, ExecResponse> responses =
            runParameterizedCommand(groupedContainers, c -> c.getCleanupScript());
        for (Map.Entry<? extends NodeMetadata, ExecResponse> entry : responses.entrySet()) {
          if (entry.getValue().getExitStatus() != 0) {
            // The first failed cleanup throws out of forEach before any container is destroyed,
            // leaving all of them in place.
            throw new RuntimeException(
                String.format("Error cleaning up on node %s\nOutput:\n%s\nError:\n%s\n",
                    entry.getKey().getName(), entry.getValue().getOutput(),
                    entry.getValue().getError()));
          }
        }
      }
    });
    containerService.destroyContainers(containers);
  }

  @Override
  public Set<? extends NodeMetadata> getGenericContainers(String clusterId) throws Exception {
    // Keeps only containers labelled as generic, in the order the container service returned them.
    return retainClientContainers(containerService.getContainersInCluster(clusterId));
  }

  @Override
  public Set<? extends NodeMetadata> getGenericContainers(String clusterId, boolean includePaused)
      throws Exception {
    return retainClientContainers(
        containerService.getContainersInCluster(clusterId, includePaused));
  }

  @Override
  public void getFile(NodeMetadata node, String source, String destination) throws Exception {
    containerService.getFile(node, source, destination);
  }

  @Override
  public void getFile(String clusterId, String source, String destFolder) throws Exception {
    Set<? extends NodeMetadata> nodes = getGenericContainers(clusterId);
    // The whole destination folder is removed first, so files from an earlier fetch never mix with
    // this one.
    FileUtils.deleteDirectory(new File(destFolder));
    nodes.stream().forEach(node -> {
      try {
        // Each node's copy is written to "aerospike-<node name>.log" inside the folder; the first
        // failure stops the loop, and nodes already handled keep their files.
        getFile(node, source, destFolder + "/aerospike-" + node.getName() + ".log");
      } catch (Exception e1) {
        throw new RuntimeException(e1);
      }
    });
  }

  @Override
  public Status getStatus(NodeMetadata container) {
    return containerService.getStatus(container);
  }

  @Override
  public Set<? extends NodeMetadata> launchGenericContainers(String clusterId, int n)
      throws Exception {
    // Copies the cluster's params so that later additions made on this map do not reach the
    // configuration object itself.
    HashMap<String, Object> params = new HashMap<>(getGenericClusterConfig(clusterId).getParams());
    return launchGenericContainers(clusterId, n, params);
  }

  /**
   * Order matters: initializeConfig must run before any script or template, because getConfParams
   * reads the per-node data it stores, and the start script runs last so it sees installed files
   * and rendered configs.
   */
  @Override
  public Set<? extends NodeMetadata> launchGenericContainers(String clusterId, int n,
      Map<String, Object> initialConfig) throws Exception {
    // create containers
    Set<? extends NodeMetadata> containers =
        containerService.launchContainers(clusterId, n, getContainerGroup(clusterId),
            ImmutableMap.of(CIRYA_TYPE_LABEL, GENERIC_TYPE),
            getGenericClusterConfig(clusterId).getEnv());

    initializeConfig(containers, INSTALLER_PATH, initialConfig);
    // The configured archive path is downloaded (or, when local, copied) to INSTALLER_PATH.
    installClients(containers, clusterId, getGenericClusterConfig(clusterId).getArchivePath());
    copyFilesFromConf(clusterId, containers);
    processTemplatesFromConf(clusterId, containers, initialConfig);
    startActivity(containers, clusterId, initialConfig);

    return containers;
  }

  private String getInstallerPath(Set<? extends NodeMetadata> containers, String clArchivePath,
      GenericClusterConfig clusterConfig) throws Exception {
    // An archive path given by the caller wins over the cluster's one; with neither, the result is
    // null and nothing is copied.
    if (StringUtils.isBlank(clusterConfig.getArchivePath())
        && StringUtils.isBlank(clArchivePath)) {
      // if no archive path given from cli or cluster config return null.
      return null;
    }
    // Only the cluster's path is trimmed; the caller's path is used as given.
    String asdUri =
        StringUtils.isBlank(clArchivePath) ? clusterConfig.getArchivePath().trim() : clArchivePath;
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

    String installerUri = null;
    if (isFile) {
      File source = new File(asdPath);
      copyFile(containers, source, INSTALLER_PATH);
      installerUri = "file://" + INSTALLER_PATH;
    } else {
      installerUri = asdUri;
    }
    return installerUri;
  }

  private Map<String, Object> getDownloadScriptParams(String installerUri, String dest,
      GenericClusterConfig config) throws Exception {
    // Blank credentials are left out of the map rather than set to empty strings, so the download
    // template can tell whether they were configured.
    Map<String, Object> data = new HashMap<>();
    data.put("installerUri", installerUri);
    data.put("installerDest", dest);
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

  private Map<String, Object> getInstallScriptParams() throws Exception {
    Map<String, Object> data = new HashMap<>();
    data.put("archivePath", INSTALLER_PATH);
    return data;
  }

  private void installClients(Set<? extends NodeMetadata> containers, String clusterId,
      String clArchivePath) throws Exception {
    // download and unpack
    final GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    // Runs even when the download step below is skipped, so a local archive from the cluster
    // config is still copied to INSTALLER_PATH.
    String installerUri = getInstallerPath(containers, clArchivePath, clusterConfig);

    Map<? extends NodeMetadata, ExecResponse> responses = null;
    // The download script runs only when the caller passed an archive path; otherwise the install
    // script works from whatever already sits at INSTALLER_PATH.
    if (!StringUtils.isBlank(clArchivePath)) {
      Map<String, Object> downloadScriptParams =
          getDownloadScriptParams(installerUri, INSTALLER_PATH, clusterConfig);
      responses =
          runParameterizedCommand(containers, c -> c.getDownloadScript(), downloadScriptParams);
      // The first node with a non-zero exit status throws and stops provisioning; nodes already
      // handled keep their state.
      responses.forEach((container, response) -> {
        if (response.getExitStatus() != 0) {
          throw new RuntimeException(
              "Error downloading installer on container: " + container.getName() + "\n" + response);
        }
      });
    }

    Map<String, Object> installScriptParams = getInstallScriptParams();
    // With a blank install script every running node gets a synthetic exit status of 0, so this
    // check passes.
    responses = runParameterizedCommand(containers, c -> c.getInstallScript(), installScriptParams);
    responses.forEach((container, response) -> {
      if (response.getExitStatus() != 0) {
        throw new RuntimeException(
            "Error installing on container: " + container.getName() + "\n" + response);
      }
    });
    List<String> containerNames =
        containers.stream().map(c -> c.getName()).collect(Collectors.toList());
    log.debug("Installed archive on {}", containerNames);
  }

  private void copyFilesFromConf(String clusterId, Set<? extends NodeMetadata> containers)
      throws Exception {
    GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    final Map<String, String> copyFiles = clusterConfig.getCopyFiles();
    for (String srcPath : copyFiles.keySet()) {
      final String destPath = copyFiles.get(srcPath);
      // Source paths are resolved through filePathResolver; a directory is copied as a whole tree
      // and anything else as one file to the destination path.
      File src = filePathResolver.resolve(new File(srcPath));
      if (src.isDirectory()) {
        containerService.copyDir(containers, src, destPath, true);
      } else {
        copyFile(containers, src, destPath);
      }
    }
    log.debug("copied files to {}", containers);
  }

  private void processTemplatesFromConf(String clusterId, Set<? extends NodeMetadata> nodes,
      Map<String, Object> overrides) throws Exception {
    final GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    final Map<String, String> templates = clusterConfig.getTemplates();
    // One task per node runs on the common pool; each task computes the node's parameters once and
    // reuses them for every template.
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
              final String destPath = templates.get(confTemplate);
              // The rendered text is handed over as an input stream supplier built from the
              // writer's content.
              containerService.copyContent(ImmutableSet.of(node),
                  () -> new ByteArrayInputStream(writer.toString().getBytes()), destPath, true);
            } finally {
              if (writer != null) {
                writer.close();
              }
            }
          }
          return null;
        } catch (Exception e) {
          throw new RuntimeException("Error processing template on container: " + node.getName(), e);
        }
      });
    });
    // invokeAll waits for every node to finish; the get() calls then rethrow the first failure in
    // task order, wrapped again.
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

  private Map<? extends NodeMetadata, ExecResponse> runParameterizedCommand(
      Set<? extends NodeMetadata> containers, Function<GenericClusterConfig, String> function) {
    return runParameterizedCommand(containers, function, null);
  }

  private void initializeConfig(Set<? extends NodeMetadata> containers, String installerDestPath,
      Map<String, Object> initialConfig) throws Exception {
    ForkJoinPool pool = ForkJoinPool.commonPool();
    List<Callable<Void>> tasks = new ArrayList<>();
    // The interface script is rendered once and run as root on all containers together, before the
    // per-node tasks start.
    String script = templateProcessor.processTemplate(INTERFACE_SCRIPT, Collections.emptyMap());
    Map<? extends NodeMetadata, ExecResponse> interfaces =
        runScriptOnGenericContainers(containers, script, true);
    containers.stream().forEach(container -> {
      tasks.add(() -> {
        try {
          // The stored map holds the caller's initialConfig plus archivePath and defaultInterface,
          // which win over keys of the same name in initialConfig.
          Map<String, Object> data = new HashMap<>();
          if (initialConfig != null) {
            data.putAll(initialConfig);
          }
          data.put("archivePath", installerDestPath);
          ExecResponse response = interfaces.get(container);
          String defaultInterface = "eth0";
          if (response != null) {
            // Output "x\nens5\n" gives "ens5"; a node with no response or fewer than two output
            // lines falls back to "eth0".
            String[] lines = response.getOutput().split("\n");
            defaultInterface = (lines.length > 1) ? lines[1].trim() : "eth0";
          }
          data.put("defaultInterface", defaultInterface);
          // This stored map is what getConfParams later reads back for the node through
          // initialConfigProvider.get.
          initialConfigProvider.set(container, data);
          return null;
        } catch (Exception e) {
          throw new RuntimeException(
              "Error starting activity on container: " + container.getName(), e);
        }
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
  }

  private String getDownloadScript(String installerUri, String dest, GenericClusterConfig config)
      throws Exception {
    Map<String, Object> data = new HashMap<>();
    data.put("installerUri", installerUri);
    data.put("installerDest", dest);
    String downloadUser = config.getDownloadUserName();
    String downloadPassword = config.getDownloadUserPassword();
    if (!StringUtils.isBlank(downloadUser)) {
      data.put("downloadUser", downloadUser);
    }
    if (!StringUtils.isBlank(downloadPassword)) {
      data.put("downloadPassword", downloadPassword);
    }
    if (!StringUtils.isBlank(config.getDownloadScript())) {
      return templateProcessor.processTemplate(config.getDownloadScript(), data);
    }
    return null;
  }

  @Override
  public Set<? extends NodeMetadata> startActivity(Set<? extends NodeMetadata> nodes,
      String clusterId, Map<String, Object> startParams) throws Exception {
    GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    // With no start script nothing runs and the empty result means no node was skipped.
    if (StringUtils.isBlank(clusterConfig.getStartScript())) {
      return new HashSet<>();
    }
    Map<? extends NodeMetadata, Boolean> nodesStatus = isServiceRunning(nodes, clusterConfig);
    Set<? extends NodeMetadata> selectedNodes =
        nodes.stream().filter(n -> !nodesStatus.get(n)).collect(Collectors.toSet());
    Map<? extends NodeMetadata, ExecResponse> responses =
        runParameterizedCommand(selectedNodes, c -> c.getStartScript(), startParams);
    responses.forEach((node, response) -> {
      if (response.getExitStatus() != 0) {
        throw new RuntimeException("Error starting the activity on node: " + node.getName() + "\n"
            + response.getError() + "\n" + response.getOutput());
      }
    });
    // Returns the nodes that were already running and were therefore left untouched.
    Set<? extends NodeMetadata> nopNodes = new HashSet<>(nodes);
    nopNodes.removeAll(selectedNodes);
    return nopNodes;
  }

  @Override
  public Map<? extends NodeMetadata, String> appIds(Set<? extends NodeMetadata> containers,
      GenericClusterConfig clusterConfig) throws Exception {
    if (StringUtils.isBlank(clusterConfig.getAppIdScript())) {
      // With no app-id script every container maps to null; a plain collect is used because
      // Collectors.toMap rejects null values.
      return containers.stream().collect(HashMap::new, (m, v) -> m.put(v, null), HashMap::putAll);
    }
    Map<? extends NodeMetadata, ExecResponse> responses =
        runParameterizedCommand(containers, c -> c.getAppIdScript());
    // A node's output is its id only when the script exits with 0; nodes that are not RUNNING are
    // absent from the map.
    return responses.entrySet().stream().collect(HashMap::new,
        (m, e) -> m.put(e.getKey(),
            (e.getValue().getExitStatus() == 0) ? e.getValue().getOutput() : null),
        HashMap::putAll);
  }

  @Override
  public Map<? extends NodeMetadata, Boolean> isServiceRunning(Set<? extends NodeMetadata> nodes,
      GenericClusterConfig clusterConfig) {
    try {
      if (StringUtils.isBlank(clusterConfig.getIsRunningScript())) {
        // With no check script every node counts as not running, so start acts on all nodes and
        // stop or abort on none.
        return nodes.stream().collect(Collectors.toMap(Function.identity(), e -> false));
      }
      Map<? extends NodeMetadata, ExecResponse> responses =
          runParameterizedCommand(nodes, c -> c.getIsRunningScript());
      Map<NodeMetadata, Boolean> statuses = responses.entrySet().stream()
          .collect(Collectors.toMap(e -> e.getKey(), e -> (e.getValue().getExitStatus() == 0)));
      // Nodes skipped because they were not RUNNING get false, so callers can read a value for
      // every node they passed in.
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
  public void stopActivity(Set<? extends NodeMetadata> nodes, String clusterId) throws Exception {
    GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    // Only a null stop script is rejected; a blank one gets through and counts as a success on
    // every running node.
    if (clusterConfig.getStopScript() == null) {
      throw new RuntimeException("stop script not specified in config");
    }
    Map<? extends NodeMetadata, Boolean> nodesStatus = isServiceRunning(nodes, clusterConfig);
    Set<? extends NodeMetadata> selectedNodes =
        nodes.stream().filter(n -> nodesStatus.get(n)).collect(Collectors.toSet());
    Map<? extends NodeMetadata, ExecResponse> responses =
        runParameterizedCommand(selectedNodes, c -> c.getStopScript());
    responses.forEach((node, response) -> {
      if (response.getExitStatus() != 0) {
        throw new RuntimeException("Error stopping the activity on node: " + node.getName() + "\n"
            + response.getError());
      }
    });
  }

  @Override
  public void abortActivity(Set<? extends NodeMetadata> nodes, String clusterId) throws Exception {
    GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
    // The abort script is preferred; the stop script is used only when no abort script is
    // configured.
    if (clusterConfig.getAbortScript() == null && clusterConfig.getStopScript() == null) {
      throw new RuntimeException("stop/abort script not specified in config");
    }
    Map<? extends NodeMetadata, Boolean> nodesStatus = isServiceRunning(nodes, clusterConfig);
    Set<? extends NodeMetadata> selectedNodes =
        nodes.stream().filter(n -> nodesStatus.get(n)).collect(Collectors.toSet());
    Map<? extends NodeMetadata, ExecResponse> responses;
    if (clusterConfig.getAbortScript() != null) {
      responses = runParameterizedCommand(selectedNodes, c -> c.getAbortScript());
    } else {
      responses = runParameterizedCommand(selectedNodes, c -> c.getStopScript());
    }
    responses.forEach((node, response) -> {
      if (response.getExitStatus() != 0) {
        throw new RuntimeException("Error aborting the activity on node: " + node.getName() + "\n"
            + response.getError());
      }
    });
  }

  private Map<? extends NodeMetadata, ExecResponse> runParameterizedCommand(
      Set<? extends NodeMetadata> nodes, Function<GenericClusterConfig, String> configToCommand,
      Map<String, Object> overrides) {
    // Only nodes whose status is RUNNING are kept, so every other node is absent from the returned
    // map.
    nodes = containerService.getStatus(nodes).entrySet().stream()
        .filter(e -> Status.RUNNING.equals(e.getValue())).map(e -> e.getKey())
        .collect(Collectors.toSet());
    // Concurrent map because tasks from every group write to it at the same time.
    Map<NodeMetadata, ExecResponse> responses = new ConcurrentHashMap<>();
    // group nodes by cluster config
    Map<GenericClusterConfig, Set<? extends NodeMetadata>> groups = groupNodesByConfig(nodes);

    ForkJoinPool pool = ForkJoinPool.commonPool();
    // Groups run in parallel and each blocks in invokeAll until its own node tasks on the common
    // pool are done.
    groups.entrySet().parallelStream().forEach(entry -> {
      GenericClusterConfig config = entry.getKey();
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
                script = templateProcessor.processTemplate(
                    commandOrFile.replaceAll("^\\s*file://", ""), nodeInitialConfig);
              } else {
                script = templateProcessor.processTemplateString(commandOrFile, nodeInitialConfig);
              }
            }
            if (!StringUtils.isBlank(script)) {
              responses.putAll(
                  runScriptOnGenericContainers(ImmutableSet.of(node), script, true));
            } else {
              // A blank command, or one that renders to blank, is recorded as an empty success
              // with exit status 0 and runs nothing.
              responses.put(node, new ExecResponse("", "", 0));
            }
            return null;
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        });
      });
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

  private Map<String, Object> getConfParams(NodeMetadata node, Map<String, Object> overrides,
      GenericClusterConfig clusterConfig) throws TemplateModelException {
    // Later putAll calls win, so the layers from weakest to strongest are: cluster params, data
    // stored by initializeConfig, helper output, paramsProvider result, overrides, and last the
    // fixed keys self, isContainer, isRaw and startParamHelper.
    Map<String, Object> nodeInitialConfig = clusterConfig.getParams();
    nodeInitialConfig.putAll(initialConfigProvider.get(node));
    GenericHelperProvider genericConfigProvider = new GenericHelperProvider();
    ConfigProviderInput input =
        ConfigProviderInput.builder().injector(injector).nodeMetadata(node).build();
    nodeInitialConfig.putAll(genericConfigProvider.apply(input));
    if (!StringUtils.isBlank(clusterConfig.getParamsProvider())) {
      ScriptEngine scriptEngine = null;
      try {
        // The engine is borrowed for this one evaluation and returned in finally, even when
        // evaluation or result checking fails.
        scriptEngine = scriptEnginePool.borrowObject();
        Bindings scriptBindings = getScriptBindings(node, nodeInitialConfig);
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(scriptBindings, ScriptContext.ENGINE_SCOPE);
        scriptEngine.eval(clusterConfig.getParamsProvider(), context);
        // The script must leave a map in a variable named "params"; its entries are merged in, and
        // anything else raises an error.
        Object result = context.getAttribute("params");
        if (!applyScriptResult(result, nodeInitialConfig)) {
          throw new RuntimeException(
              "please set a variable \"params\" to a dictionary in paramsProvider jython script.");
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        if (scriptEngine != null) {
          scriptEnginePool.returnObject(scriptEngine);
        }
      }
    }
    if (overrides != null) {
      nodeInitialConfig.putAll(overrides);
    }
    nodeInitialConfig.put("self", node);
    nodeInitialConfig.put("isContainer", !containerService.isRaw(node));
    nodeInitialConfig.put("isRaw", containerService.isRaw(node));
    // Exposes the static members of the named helper class to templates under the key
    // "startParamHelper".
    BeansWrapper wrapper = new BeansWrapperBuilder(Configuration.VERSION_2_3_23).build();
    TemplateHashModel staticModels = wrapper.getStaticModels();
    TemplateHashModel startParamHelper =
        (TemplateHashModel) staticModels.get("com.aerospike.cirya.aerospike.conf.StartParamsHelper");
    nodeInitialConfig.put("startParamHelper", startParamHelper);
    return nodeInitialConfig;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private boolean applyScriptResult(Object result, Map<String, Object> nodeInitialConfig) {
    // Only a Map is accepted; entries with null keys are skipped and every other key is stored by
    // its toString(), while null values are stored as they are.
    if (result == null || !(result instanceof Map)) {
      return false;
    }
    Map<Object, Object> scriptValues = (Map) result;
    scriptValues.forEach((k, v) -> {
      if (k == null) {
        return;
      }
      nodeInitialConfig.put(k.toString(), v);
    });
    return true;
  }

  private Bindings getScriptBindings(NodeMetadata node, Map<String, Object> nodeInitialConfig) {
    Bindings bindings = new SimpleBindings();
    // Scripts can call back into the infrastructure, Aerospike, generic and container services and
    // read the node and its current parameters.
    bindings.put("infrastructureService", injector.getInstance(InfrastructureService.class));
    bindings.put("aerospikeService", injector.getInstance(AerospikeService.class));
    bindings.put("genericService", this);
    bindings.put("containerService", injector.getInstance(ContainerService.class));
    bindings.put("self", node);
    bindings.put("initialConfig", nodeInitialConfig);
    return bindings;
  }

  /**
   * Returns a Mapping from cluster config objects to a set of containers for each config where
   * containers belong to that config.
   * 
   * @param nodes Containers to group with respect to cluster specific config.
   * @return a Mapping from cluster config objects to a set of containers for each config where
   *         containers belong to that config.
   */
  private Map<GenericClusterConfig, Set<? extends NodeMetadata>> groupNodesByConfig(
      Set<? extends NodeMetadata> nodes) {
    // The group name of each node is used as its cluster id; a node whose group is not a generic
    // cluster makes getGenericClusterConfig throw and stops the grouping.
    Map<GenericClusterConfig, Set<? extends NodeMetadata>> clusterIdGroups = new HashMap<>();
    for (NodeMetadata nodeMetadata : nodes) {
      String clusterId = nodeMetadata.getGroup();
      GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
      if (!clusterIdGroups.containsKey(clusterConfig)) {
        clusterIdGroups.put(clusterConfig, new HashSet<>());
      }
      ((Set<NodeMetadata>) clusterIdGroups.get(clusterConfig)).add(nodeMetadata);
    }
    return clusterIdGroups;
  }

  @Override
  public Map<? extends NodeMetadata, ExecResponse> runScriptOnGenericContainers(
      Set<? extends NodeMetadata> containers, String script, boolean runAsRoot) throws Exception {
    return containerService.runScript(containers, script, runAsRoot);
  }

  @Override
  public Map<? extends NodeMetadata, ExecResponse> runScriptOnAllGenericContainers(String clusterId,
      String script, boolean runAsRoot) throws Exception {
    Set<? extends NodeMetadata> containers = getGenericContainers(clusterId, false);
    return containerService.runScript(containers, script, runAsRoot);
  }

  @Override
  public GenericClusterConfig getGenericClusterConfig(String clusterId) {
    GenericClusterConfig clientConfig = config.getClusters().get(clusterId);
    // Rejects both unknown ids and Aerospike cluster configs, so every caller gets a config that
    // is generic only.
    if (clientConfig == null || !(clientConfig instanceof GenericClusterConfig)
        || clientConfig instanceof AerospikeClusterConfig) {
      throw new RuntimeException("Generic cluster not found: " + clusterId);
    }
    return clientConfig;
  }

  private Set<String> getGenericClusterIds() {
    // Every cluster id whose config is not an Aerospike config counts as generic.
    return config.getClusters().entrySet().stream()
        .filter(v -> !(v.getValue() instanceof AerospikeClusterConfig)).map(v -> v.getKey())
        .collect(Collectors.toSet());
  }

  @SuppressWarnings("unused")
  private String getArchivePath(String clusterId) {
    GenericClusterConfig genericConfig = getGenericClusterConfig(clusterId);
    if (!StringUtils.isBlank(genericConfig.getArchivePath())) {
      return genericConfig.getArchivePath();
    }
    return "";
  }

  private String getContainerGroup(String clusterId) {
    // An explicitly configured group must exist among the container groups; with none configured,
    // a single defined group is used, e.g. groups {"local"} gives "local", and with two or more an
    // error is thrown.
    GenericClusterConfig aerospikeClientConfig = getGenericClusterConfig(clusterId);
    if (!StringUtils.isBlank(aerospikeClientConfig.getGroup())) {
      String configuredGroup = aerospikeClientConfig.getGroup();
      if (!containerConfig.getGroups().containsKey(configuredGroup)) {
        throw new RuntimeException("Group \"" + configuredGroup + "\" does not exist");
      }
      return configuredGroup;
    } else if (containerConfig.getGroups().size() == 1) {
      return containerConfig.getGroups().keySet().iterator().next();
    }
    throw new RuntimeException("Container group not specified for cluster \"" + clusterId + "\"");
  }

  @Override
  public void destroyContainers(String clusterId) throws Exception {
    // Paused containers are included so that they are destroyed too.
    destroyContainers(getGenericContainers(clusterId, true));
  }

  @Override
  public void destroyAllContainers() {
    // Clusters are destroyed in parallel; a failure in one is rethrown as unchecked and does not
    // undo the others.
    getGenericClusterIds().parallelStream().forEach(c -> {
      try {
        destroyContainers(c);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Override
  public Set<? extends NodeMetadata> getGenericContainers(boolean includePaused) throws Exception {
    return retainClientContainers(containerService.getContainers(includePaused));
  }

  private Set<? extends NodeMetadata> retainClientContainers(
      Set<? extends NodeMetadata> containers) {
    // A LinkedHashSet keeps the container service's order for the filtered result.
    return containers.stream()
        .filter(c -> GENERIC_TYPE.equals(containerService.getLabels(c).get(CIRYA_TYPE_LABEL)))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public void verifyGenericCluster(String clusterId, Map<String, Object> initialConfig)
      throws Exception {
    Map<? extends NodeMetadata, Boolean> response =
        isServiceRunning(getGenericContainers(clusterId), getGenericClusterConfig(clusterId));
    Set<? extends NodeMetadata> faultyContainers = response.entrySet().stream()
        .filter(e -> !e.getValue()).map(e -> e.getKey()).collect(Collectors.toSet());
    // Nothing is done when every container reports its activity running.
    if (faultyContainers.isEmpty()) {
      return;
    }
    log.info("Found containers without activty running. Fixing {}", faultyContainers);
    // Re-provisions only the faulty containers; a null archive path skips the download step, while
    // the install script still runs.
    initializeConfig(faultyContainers, INSTALLER_PATH, initialConfig);
    installClients(faultyContainers, clusterId, null);
    copyFilesFromConf(clusterId, faultyContainers);
    // No overrides are passed here, so templates and the start script see only the stored and
    // configured parameters.
    processTemplatesFromConf(clusterId, faultyContainers, null);
    startActivity(faultyContainers, clusterId, null);
  }

  @Override
  public void resetConfigParams(Set<? extends NodeMetadata> containersAll) {
    Map<String, ? extends List<? extends NodeMetadata>> clusterToContainers =
        containersAll.stream().collect(Collectors.groupingBy(NodeMetadata::getGroup));
    clusterToContainers.forEach((clusterId, containers) -> {
      try {
        final GenericClusterConfig clusterConfig = getGenericClusterConfig(clusterId);
        // Only the stored per-node data is rebuilt, from the cluster's own params; nothing is
        // installed, copied or restarted.
        initializeConfig(new HashSet<>(containers), INSTALLER_PATH,
            clusterConfig.params);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Override
  public void reconfigure(Set<? extends NodeMetadata> containers, boolean abort, String clusterId,
      Map<String, Object> initialParams, String clArchivePath) throws Exception {
    // The activity is stopped or aborted first so the nodes are idle while files and configs are
    // replaced.
    if (abort) {
      abortActivity(containers, clusterId);
    } else {
      stopActivity(containers, clusterId);
    }
    Map<String, Object> confParams =
        new HashMap<>(getGenericClusterConfig(clusterId).getParams());
    if (initialParams != null) {
      confParams.putAll(initialParams);
    }

    initializeConfig(containers, INSTALLER_PATH, confParams);
    // Installs when the caller gives an archive or when the cluster has none configured; with only
    // a configured archive the installed copy is kept, and with neither path the install script
    // still runs.
    if (!StringUtils.isBlank(clArchivePath)
        || StringUtils.isBlank(getGenericClusterConfig(clusterId).archivePath)) {
      installClients(containers, clusterId, clArchivePath);
    }
    copyFilesFromConf(clusterId, containers);
    processTemplatesFromConf(clusterId, containers, confParams);
    startActivity(containers, clusterId, confParams);
  }
}
