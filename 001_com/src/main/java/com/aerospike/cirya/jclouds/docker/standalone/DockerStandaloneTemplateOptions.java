/*
 * Extends jclouds template options with a map of string labels, which is carried along whenever
 * the options are cloned or copied.
 */
package com.aerospike.cirya.jclouds.docker.standalone;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.googlecloud.internal.NullSafeCopies;

public class DockerStandaloneTemplateOptions extends TemplateOptions implements Cloneable {
	/**
	 * Starts as an empty immutable map, so getLabels returns an empty map, not null, before labels
	 * is first called.
	 */
	protected Map<String, String> labels = ImmutableMap.of();

	@Override
	public DockerStandaloneTemplateOptions clone() {
		DockerStandaloneTemplateOptions options = new DockerStandaloneTemplateOptions();
		copyTo(options);
		return options;
	}

	@Override
	public void copyTo(TemplateOptions to) {
		super.copyTo(to);
		// Labels are copied only when the target is of this type; a plain TemplateOptions target
		// gets just the base fields from super.copyTo.
		if (to instanceof DockerStandaloneTemplateOptions) {
			 DockerStandaloneTemplateOptions eTo = DockerStandaloneTemplateOptions.class.cast(to);
			 eTo.labels(labels);
		}
	}

   public DockerStandaloneTemplateOptions labels(Map<String, String> labels) {
      this.labels = NullSafeCopies.copyOf(labels);
      return this;
   }

   public Map<String, String> getLabels() {
      return labels;
   }
}
