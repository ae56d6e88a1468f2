/*
 * Turns a cluster's containers, looked up through ContainerService, into seed addresses and public
 * endpoints. seeds walks the containers and collects the ports whose private side matches an
 * internal port, and aerospikeSeeds joins the seeds for port 3000 into one host:port string.
 * publicEndpoint maps one container port to its published host and port. No state is kept beyond
 * the injected service.
 */
package com.aerospike.cirya.generic.conf;

import com.aerospike.cirya.container.ContainerService;
import com.google.common.net.HostAndPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class GenericHelper {
  private final ContainerService containerService;

  /**
   * numSeeds limits how many containers are visited, not how many ports are returned, and one
   * container may add several ports. A numSeeds of zero or less is decremented past zero and never
   * reaches the break, so every container is used.
   */
  public List<Port> seeds(String clusterId, int numSeeds, int internalPort) throws Exception {
    Set<? extends NodeMetadata> containers;
    try {
      containers = containerService.getContainersInCluster(clusterId);
    } catch (Exception e) {
      throw new RuntimeException("Error getting containers for clusterId " + clusterId, e);
    }
    List<Port> seeds = new ArrayList<>();
    Map<? extends NodeMetadata, List<Port>> portBindings =
        containerService.getPortBindings(containers);
    for (NodeMetadata container : containers) {
      List<Port> ports = portBindings.get(container);
      if (ports.isEmpty()) {
        for (String ip : container.getPublicAddresses()) {
          Port port = Port.create(ip, internalPort, internalPort, "tcp");
          seeds.add(port);
        }
      }
      for (Port port : ports) {
        if (port.privatePort() == internalPort) {
          seeds.add(port);
        }
      }
      if (--numSeeds == 0) {
        break;
      }
    }
    return seeds;
  }

  public Set<? extends NodeMetadata> getContainers(String clusterId) throws Exception {
    return containerService.getContainersInCluster(clusterId);
  }

  public String aerospikeSeeds(String clusterId, int numSeeds) throws Exception {
    String seedList = "";
    List<Port> seeds = seeds(clusterId, numSeeds, 3000);
    for (Port port : seeds) {
      seedList += port.ip() + ":" + port.publicPort() + ",";
    }
    // Drops the trailing comma, so seeds h1:3000 and h2:32768 give "h1:3000,h2:32768"; with no
    // seeds the loop adds nothing.
    if (seedList.endsWith(",")) {
      seedList = seedList.substring(0, seedList.length() - 1);
    }
    return seedList;
  }

  public HostAndPort publicEndpoint(NodeMetadata container, int port) {
    List<Port> ports = containerService.getPortBindings(container);
    HostAndPort result = null;
    if (!CollectionUtils.isEmpty(ports)) {
      Optional<HostAndPort> first = ports.stream()
          .filter(it -> it.privatePort() == port).map(it -> HostAndPort.fromParts(it.ip(), it.publicPort())).findFirst();
      if (first.isPresent()) result = first.get();
    }
    // With no binding for the port, it falls back to the container's first public address and the
    // unchanged port.
    return result != null ? result
        : HostAndPort.fromParts(container.getPublicAddresses().iterator().next(), port);
  }
}
