/*
 * Presents one Docker pool endpoint to jclouds as a single running node, and answers every list
 * and lookup call from that one object. The constructor builds the node once from the pool name
 * and the pool's endpoint URI. Later calls only filter or compare against that node, so it stays
 * the same for the life of the singleton. Creating nodes is refused, and destroying one does
 * nothing.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import static com.aerospike.cirya.jclouds.docker.standalone.DockerStandaloneProviderMetadata.DOCKER_INFRA_PROVIDER;

import com.aerospike.cirya.infrastructure.InfrastructurePool;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.HardwareBuilder;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.strategy.CreateNodeWithGroupEncodedIntoName;
import org.jclouds.compute.strategy.DestroyNodeStrategy;
import org.jclouds.compute.strategy.GetNodeMetadataStrategy;
import org.jclouds.compute.strategy.ListNodesStrategy;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

/**
 * Lists a single fixed node that stands for the Docker endpoint of the pool.
 */
@Singleton
public class DockerStandaloneListNodeStrategy implements ListNodesStrategy, GetNodeMetadataStrategy,
      CreateNodeWithGroupEncodedIntoName, DestroyNodeStrategy {

   
   private final String poolName;
   private final InfrastructurePool pool;
   /**
    * Built once by the constructor; every list and lookup method returns this same instance or
    * nothing.
    */
   private final NodeMetadata standaloneNode;

   @Inject
   protected DockerStandaloneListNodeStrategy(
         @Named("com.aerospike.cirya.jclouds.fixed.poolName") String poolName,
         @Named("com.aerospike.cirya.jclouds.fixed.pool") InfrastructurePool pool) {
      this.pool = pool;
      this.poolName = poolName;
      // Must run after both fields are set, because building the node reads poolName and pool; a
      // malformed endpoint makes URI.create throw here, so construction fails.
      standaloneNode = getStandAloneNode();
   }
   
   // builds the node from the host of the pool endpoint
   private NodeMetadata getStandAloneNode() {
      NodeMetadataBuilder builder = new NodeMetadataBuilder();
      URI endpointURL = URI.create(pool.getEndpoint());
      String hostname = endpointURL.getHost();
      String id = String.format("%s-docker-standalone", poolName);
      builder.ids(id)
             .name(id)
             .group(poolName)
             .hostname(hostname)
             .hardware(new HardwareBuilder().id("").build());
      builder.status(NodeMetadata.Status.RUNNING);
      builder.loginPort(22);
      // Public and private address are both the endpoint host, so code that connects by either
      // address reaches the same machine.
      String publicAddress = hostname;
      String privateAddress = hostname;
      builder.publicAddresses(ImmutableList.of(publicAddress));
      builder.privateAddresses(ImmutableList.of(privateAddress));
      Location location = new LocationImpl(LocationScope.HOST,
            DOCKER_INFRA_PROVIDER, "", null, Collections.emptyList(), Collections.emptyMap());
      builder.location(location);
      builder.imageId(DOCKER_INFRA_PROVIDER);
      // The full endpoint string, with scheme and port, is kept in user metadata, since the
      // addresses above hold only the host.
      ImmutableMap.Builder<String, String> umdBuilder = ImmutableMap.builder();
      umdBuilder.put(
            "com.aerospike.cirya.container.DockerPoolContainerService.umd.endpoint",
            pool.getEndpoint());
      Map<String, String> userMetadata = umdBuilder.build();
      builder.userMetadata(userMetadata);
      return builder.build();
   }

   @Override
   public Iterable<? extends ComputeMetadata> listNodes() {
      return listDetailsOnNodesMatching(NodePredicates.all());
   }

   @Override
   public Iterable<? extends NodeMetadata> listDetailsOnNodesMatching(
         Predicate<? super NodeMetadata> filter) {
      Set<NodeMetadata> allNodeMetadata = ImmutableSet.of(standaloneNode);
      // Filtering a one-element set gives either the standalone node or an empty set; listNodes
      // passes a match-all predicate, so it always gets the node.
      return ImmutableSet.copyOf(Iterables.filter(allNodeMetadata, filter));
   }

   @Override
   public Set<? extends NodeMetadata> listNodesByIds(Iterable<String> ids) {
      // Ids go into a set first, so duplicates collapse; the result holds the one node only when
      // its id is among them, and is empty otherwise.
      Set<String> idsSet = new HashSet<String>();
      ids.forEach((id)->{idsSet.add(id);});
      return ImmutableSet.of(standaloneNode)
                         .stream()
                         .filter(c->(idsSet.contains(c.getId())))
                         .collect(Collectors.toCollection(LinkedHashSet::new));
   }

   @Override
   public NodeMetadata getNode(String id) {
      // The comparison runs from the node's side, so a null id returns null rather than throwing;
      // any id other than the exact built id also returns null.
      return standaloneNode.getId().equals(id) ? standaloneNode : null;
   }

   /** The pool's one node is its engine, which is not cirya's to create. */
   @Override
   public NodeMetadata createNodeWithGroupEncodedIntoName(String group, String name, Template template) {
      throw new UnsupportedOperationException("A docker-standalone pool has only its engine at " + pool.getEndpoint());
   }

   /** Nor to destroy: the engine stays, and null tells jclouds there is nothing to wait for. */
   @Override
   public NodeMetadata destroyNode(String id) {
      return null;
   }
}
