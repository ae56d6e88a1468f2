/*
 * Creates a node by claiming a free fixed host. After checking that no occupied host already uses
 * the requested name, it takes the first configured host whose metadata lookup returns null,
 * stores new metadata there and converts it to a jclouds NodeMetadata.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.TemplateProcessor;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.strategy.CreateNodeWithGroupEncodedIntoName;

public class FixedCreateNodeWithGroupEncodedIntoName implements CreateNodeWithGroupEncodedIntoName {

	private static final String CLOUD_CONFIG_TEMPLATE = "/fixed-infra-host.cloud-config.ftl";

	private final Map<String, FixedHostConfig> hostConfigs;
	private final FixedHostMetadataService metadataService;

	private final FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata;
	private final TemplateProcessor templateProcessor;

	@Inject
	public FixedCreateNodeWithGroupEncodedIntoName(@Named(FixedBindingConstants.FIXED_HOSTS_CONFIG) Map<String, FixedHostConfig> hostConfigs,
													FixedHostMetadataService metadataService,
													FixedHostMetadataToNodeMetadata fixedHostMetadataToNodeMetadata,
													TemplateProcessor templateProcessor) {
		this.hostConfigs = hostConfigs;
		this.metadataService = metadataService;
		this.fixedHostMetadataToNodeMetadata = fixedHostMetadataToNodeMetadata;
		this.templateProcessor = templateProcessor;
	}

	/**
	 * synchronized serializes calls on this object, so the scan for a free host and the write that
	 * claims it run without another create on this instance in between.
	 */
	@Override
	public synchronized NodeMetadata createNodeWithGroupEncodedIntoName(String group, String name, Template template) {
		// Empty hosts are skipped. A duplicate name throws inside the try, so it reaches the
		// caller wrapped in a second RuntimeException by the catch below.
		hostConfigs.entrySet().forEach(e-> {

			try {
				FixedHostMetadata hostMetadata = metadataService.getHostMetadata(e.getKey());
				if (hostMetadata == null) {
					return;
				}
				if (hostMetadata.getName().equals(name)) {
					throw new RuntimeException(String.format("Node with name %s already exists.", name));
				}
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		});
		// findFirst stops at the first free host in the map's iteration order. With hosts a
		// occupied, b free and c free, b is chosen and c is never queried.
		Optional<Map.Entry<String, FixedHostConfig>> emptyHostEntry =
				hostConfigs.entrySet().stream()
				.filter(e->{
			try {
				FixedHostMetadata hostMetadata = metadataService.getHostMetadata(e.getKey());
				if (hostMetadata != null) {
					return false;
				}
				return true;
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}).findFirst();
		if (!emptyHostEntry.isPresent()) {
			throw new RuntimeException("Not enough capacity to add new nodes.");
		}
		String emptyHostname = emptyHostEntry.get().getKey();

		// Labels come only from FixedTemplateOptions; other option types, or a null label map,
		// give an empty map.
		Map<String, String> labels = null;
		if (template.getOptions() instanceof FixedTemplateOptions) {
			labels = ((FixedTemplateOptions)template.getOptions()).getLabels();
		}
		if (labels == null) {
			labels = new HashMap();
		}
		FixedHostMetadata metadata = new FixedHostMetadata(
				template.getOptions().getTags(),
				labels, group, name, emptyHostname, LocalDateTime.now());
		try {
			metadataService.setHostMetadata(emptyHostname, metadata);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return fixedHostMetadataToNodeMetadata.apply(metadata);
	}

}
