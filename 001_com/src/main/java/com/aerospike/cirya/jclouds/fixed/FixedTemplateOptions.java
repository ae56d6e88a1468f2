/*
 * Template options for the fixed provider that add a map of string labels to the base jclouds
 * options and carry it through clone and copyTo.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.googlecloud.internal.NullSafeCopies;

public class FixedTemplateOptions extends TemplateOptions implements Cloneable {
    
    @Override
    public FixedTemplateOptions clone() {
        // Clones by copying into a fresh instance, so the labels travel with the base options.
        FixedTemplateOptions options = new FixedTemplateOptions();
        copyTo(options);
        return options;        
    }
    
    @Override
    public void copyTo(TemplateOptions to) {
        // Base options are copied first. Labels are copied only when the target is also a
        // FixedTemplateOptions, so any other target type gets only the base options.
        super.copyTo(to);
        if (to instanceof FixedTemplateOptions) {
            FixedTemplateOptions eTo = FixedTemplateOptions.class.cast(to);
            eTo.labels(labels);
         }
    }
    
    /**
     * Defaults to an empty immutable map, so getLabels returns a map even when labels was never
     * called.
     */
    protected Map<String, String> labels = ImmutableMap.of();
    
    public FixedTemplateOptions labels(Map<String, String> labels) {
        // Stored through NullSafeCopies.copyOf rather than assigned directly; returns this for
        // chaining.
        this.labels = NullSafeCopies.copyOf(labels);
        return this;
    }
    
    public Map<String, String> getLabels() {
        return this.labels;
    }
}
