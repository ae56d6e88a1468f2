/*
 * Renders the heartbeat mesh seed lines of the server config from a template fed with the
 * cluster's nodes sorted by start time. A provider sets the node set on the helper before a
 * template calls one of the seeds overloads. An unset or null set renders with an empty list.
 * Rendering failures never propagate and yield a comment line instead.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;

/**
 * Generates aerospike.conf contents for "mesh" stanza.
 */
public class HbConfigHelper {

  private static final String SEEDS_TEMPLATE = "/conf/hb-mesh-seeds.conf.ftl";

  private final TemplateProcessor templateProcessor;
  private final ContainerService containerService;
  /**
   * Nodes of the cluster being configured, supplied through setContainersInCluster; may be null.
   */
  private Set<? extends NodeMetadata> containersInCluster;

  public String seeds(boolean useDns) {
    // Passes Integer.MAX_VALUE as the seed count, and the overload below turns TLS off.
    return seeds(useDns, Integer.MAX_VALUE);
  }

  public String seeds(boolean useDns, int numSeeds) {
    List<? extends NodeMetadata> sortedContainers =
        new ArrayList<>(containersInCluster == null ? Collections.emptySet() : containersInCluster);
    // Sorts a copy so the shared set is left untouched; ascending start time from the container
    // service puts the earliest-started node first.
    sortedContainers.sort(Comparator.comparing(containerService::getStartTime));

    try {
      return templateProcessor.processTemplate(SEEDS_TEMPLATE,
          ImmutableMap.of("containersInCluster", sortedContainers, "numSeeds", numSeeds, "useDns",
              useDns, "useTls", false));
    } catch (Exception e) {
      return "# Failed generating mesh seeds in the cluster ";
    }
  }

  /**
   * Like the two-flag form but the caller chooses TLS, and the template also receives isTlsLegacy,
   * which the other form omits.
   */
  public String seeds(boolean useDns, boolean useTls, boolean isTlsLegacy, int numSeeds) {
    List<? extends NodeMetadata> sortedContainers =
        new ArrayList<>(containersInCluster == null ? Collections.emptySet() : containersInCluster);
    sortedContainers.sort(Comparator.comparing(containerService::getStartTime));

    try {
      return templateProcessor.processTemplate(SEEDS_TEMPLATE,
          ImmutableMap.of("containersInCluster", sortedContainers, "numSeeds", numSeeds, "useDns",
              useDns, "useTls", useTls, "isTlsLegacy", isTlsLegacy));
    } catch (Exception e) {
      return "# Failed generating mesh seeds in the cluster ";
    }
  }

  @Inject
  public HbConfigHelper(
      TemplateProcessor templateProcessor,
      ContainerService containerService
  ) {
    this.templateProcessor = templateProcessor;
    this.containerService = containerService;
  }

  void setContainersInCluster(Set<? extends NodeMetadata> containersInCluster) {
    this.containersInCluster = containersInCluster;
  }
}
