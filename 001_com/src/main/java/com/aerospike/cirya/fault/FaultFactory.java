/*
 * Declares one creation method per fault type. Each method builds a fault from the given
 * containers or endpoints plus its settings, through the factory that FaultModule installs. Guice
 * assisted injection creates the implementation, so no class implements this interface by hand.
 * Any other constructor arguments of each fault come from the injector.
 */
package com.aerospike.cirya.fault;

import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.Set;

import org.jclouds.compute.domain.NodeMetadata;

public interface FaultFactory {

  public AsdRestartFault createAsdRestartFault(Set<? extends NodeMetadata> containers, int delay);

  public SignalProcessFault createSignalProcessFault(@Assisted("process") String process,
      @Assisted("signal") String signal,
      Set<? extends NodeMetadata> containers);

  public BreakMultiLinksFault createBreakMultiLinksFault(@Assisted("src") Set<? extends NodeMetadata> src,
      @Assisted("dest") Set<? extends NodeMetadata> dest);

  public AsdAbortRestartFault createAsdAbortRestartFault(Set<? extends NodeMetadata> containers, int delay);

  public AsdStopFault createAsdStopFault(Set<? extends NodeMetadata> containers);

  public AsdAbortFault createAsdAbortFault(Set<? extends NodeMetadata> containers);

  public BreakLinkFault createBreakLinkFault(@Assisted("src") NodeMetadata src, @Assisted("dest") NodeMetadata dest);

  public BreakTcpLinkFault createBreakTcpLinkFault(@Assisted("src") NodeMetadata src, @Assisted("dest") NodeMetadata dest,
      int destPort);

  public BlockInboundTcpPortFault createBlockInboundTcpPortFault(
      @Assisted("containers") Set<? extends NodeMetadata> containers,
      @Assisted("port") int port);

  public BlockUdpPacketsFault createBlockUdpPacketsFault(@Assisted("src") NodeMetadata src,
      @Assisted("dest") NodeMetadata dest,
      @Assisted("destPort") int destPort);

  public DelayNetworkFault createDelayNetworkFault(@Assisted List<Endpoints> endpoints, @Assisted int delay);

  public PartitionClusterFault createPartitionClusterFault(NetworkPartitioner.NetworkPartition partitions);

  public PauseContainersFault createPauseContainersFault(Set<? extends NodeMetadata> containers);

  public ClockSkewFault createClockSkewFault(
      @Assisted("skewSeconds") int skewSeconds,
      @Assisted("skewIntervalSeconds") int skewIntervalSeconds, @Assisted("containers") Set<? extends NodeMetadata> containers);

  public ClusterClockSkewFault createClusterClockSkewFault(
      @Assisted("clusterSkewSeconds") int clusterSkewSeconds,
      @Assisted("skewIntervalSeconds") int skewIntervalSeconds,
      @Assisted("containers") Set<? extends NodeMetadata> containers);

}
