/*
 * Turns a Docker container into a jclouds NodeMetadata by running the parent conversion first and
 * then rebuilding its result with extra fields. apply parses a label map from the LABELS_ENV
 * environment entry and a tag set from the JSON stored under TAGS_LABEL in that map. It flattens
 * the container's port bindings into a list and puts labels, start time and ports into user
 * metadata. A paused container becomes SUSPENDED, and credentials come from tagsToCredentials
 * whenever it returns without throwing.
 */
package org.jclouds.docker.compute.functions;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.jclouds.collect.Memoized;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.compute.functions.GroupNamingConvention;
import org.jclouds.docker.domain.Container;
import org.jclouds.docker.domain.State;
import org.jclouds.domain.Location;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.json.Json;
import org.jclouds.providers.ProviderMetadata;

/**
 * The released ContainerToNodeMetadata, plus what cirya reads from a container node: its tags,
 * and user metadata "labels" (JSON), "started-at" and "port-bindings" (JSON list of IP,
 * PrivatePort, PublicPort, Type), login credentials worked out from the tags, and SUSPENDED for a
 * paused container (the released one reports it RUNNING). The released
 * jclouds docker API sends no container labels, so they travel in the environment entry
 * LABELS_ENV.
 */
@Singleton
public class LabeledContainerToNodeMetadata extends ContainerToNodeMetadata {
   /**
    * Environment entry whose value after "CIRYA_LABELS=" is a JSON object of string labels.
    */
   public static final String LABELS_ENV = "CIRYA_LABELS";
   /**
    * Key in the label map whose value is itself a JSON array of tags; it stays in the labels
    * written to user metadata.
    */
   private static final String TAGS_LABEL = "__cirya_tags_label__";

   /**
    * Maps a tag set to login credentials; apply ignores any RuntimeException it throws.
    */
   private final java.util.function.Function<Set<String>, LoginCredentials> tagsToCredentials;
   private final Json json;

   @Inject
   LabeledContainerToNodeMetadata(ProviderMetadata providerMetadata,
         Function<State, NodeMetadata.Status> toPortableStatus, GroupNamingConvention.Factory namingConvention,
         Supplier<Map<String, ? extends Image>> images, @Memoized Supplier<Set<? extends Location>> locations,
         LoginPortForContainer loginPortForContainer, Json json,
         @Named("org.jclouds.docker.compute.functions.ContainerToNodeMetadata.tagsToCredentials")
         java.util.function.Function<Set<String>, LoginCredentials> tagsToCredentials) {
      super(providerMetadata, toPortableStatus, namingConvention, images, locations, loginPortForContainer);
      this.json = json;
      this.tagsToCredentials = tagsToCredentials;
   }

   @Override
   public NodeMetadata apply(Container container) {
      Map<String, String> labels = new HashMap<>();
      // A null env list counts as empty. Each matching entry replaces labels, so the last one
      // wins; substring skips the name and '=', e.g. CIRYA_LABELS={"role":"db"} yields {role=db}.
      for (String env : container.config().env() == null ? ImmutableSet.<String>of() : container.config().env()) {
         if (env.startsWith(LABELS_ENV + "=")) {
            // The anonymous TypeToken keeps Map<String, String> at runtime so json can parse into
            // that type.
            labels = json.fromJson(env.substring(LABELS_ENV.length() + 1), new TypeToken<Map<String, String>>() {
               private static final long serialVersionUID = 1L;
            }.getType());
         }
      }
      // Without TAGS_LABEL the tags are empty, and tagsToCredentials is called with the empty set.
      Set<String> tags = labels.containsKey(TAGS_LABEL) ? json.fromJson(labels.get(TAGS_LABEL),
            new TypeToken<Set<String>>() {
               private static final long serialVersionUID = 1L;
            }.getType()) : ImmutableSet.<String>of();
      List<Map<String, Object>> ports = new ArrayList<>();
      if (container.networkSettings() != null && container.networkSettings().ports() != null) {
         container.networkSettings().ports().forEach((port, bindings) -> bindings.forEach(binding -> ports.add(
               ImmutableMap.<String, Object>of("IP", binding.get("HostIp"), "PrivatePort", Integer.parseInt(port.split("/")[0]),
                     "PublicPort", Integer.parseInt(binding.get("HostPort")), "Type", port.contains("/") ? port.split("/")[1] : "tcp"))));
      }
      // fromNodeMetadata copies the parent's node, so only tags, user metadata and, below, status
      // and credentials differ from it.
      NodeMetadataBuilder builder = NodeMetadataBuilder.fromNodeMetadata(super.apply(container))
            .tags(tags)
            .userMetadata(ImmutableMap.of("labels", json.toJson(labels), "started-at", container.state().startedAt(),
                  "port-bindings", json.toJson(ports)));
      // A paused container overrides whatever status the parent computed.
      if (container.state() != null && container.state().paused()) {
         builder.status(NodeMetadata.Status.SUSPENDED);
      }
      try {
         builder.credentials(tagsToCredentials.apply(tags));
      } catch (RuntimeException e) {
         // A container of a group this config does not know keeps the credentials jclouds stored.
      }
      return builder.build();
   }
}
