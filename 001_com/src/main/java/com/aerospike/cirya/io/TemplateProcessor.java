/*
 * Renders FreeMarker templates to strings or writers, using one Configuration built at
 * construction and backed by ClassOrFileTemplateResourceLoader. Named templates go through
 * cfg.getTemplate and therefore the loader, while processTemplateString compiles the given text
 * directly. Both paths end in renderTemplate, which substitutes an empty model for null data.
 */
package com.aerospike.cirya.io;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TemplateProcessor {
    private final Configuration cfg;

    @Inject
    public TemplateProcessor(
            ClassOrFileTemplateResourceLoader loader) {
        // This single Configuration is shared by every render on this singleton, so its settings
        // apply to all calls.
        cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setClassForTemplateLoading(getClass(), "");
        cfg.setTemplateLoader(loader);
    }

    public String processTemplate(String templateSource,
            Map<String, Object> data) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();
        try {
            processTemplate(templateSource, data, writer);
            return writer.toString();
        } finally {
            writer.close();
        }
    }

    public String processTemplateString(String templateString,
            Map<String, Object> data) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();
        try {
            // The text serves as both the template's name and its source, so this path never
            // consults the loader.
            Template template = new Template(templateString,
                                             templateString,
                                             cfg);
            renderTemplate(data, writer, template);
            return writer.toString();
        } finally {
            writer.close();
        }
    }

    /**
     * The Writer is left open for the caller to manage. The String-returning overloads, by
     * contrast, close their own StringWriter after reading it.
     */
    public void processTemplate(String templateSource, Map<String, Object> data,
            Writer writer) throws IOException, TemplateException {
        Template template = cfg.getTemplate(templateSource.toString());
        renderTemplate(data, writer, template);
    }

    private void renderTemplate(Map<String, Object> data, Writer writer,
            Template template) throws TemplateException, IOException {
        // A null model renders against an empty map, so a template referencing no variables works
        // without data.
        if (data != null) {
            template.process(data, writer);
        } else {
            template.process(Collections.emptyMap(), writer);
        }
    }
}
