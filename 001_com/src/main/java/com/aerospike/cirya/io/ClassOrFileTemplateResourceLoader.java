/*
 * Locates FreeMarker templates by checking the classpath first and falling back to a file path
 * resolved through FilePathResolver. findTemplateSource returns the name itself for a classpath
 * hit or a File for an existing file. getReader and getLastModified accept either form of that
 * source. Readers use the encoding FreeMarker passes in, and closing a source does nothing.
 */
package com.aerospike.cirya.io;

import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClassOrFileTemplateResourceLoader implements TemplateLoader {
    private final FilePathResolver resolver;

    @Override
    public void closeTemplateSource(Object templateSource)
            throws IOException {}

    @Override
    public Object findTemplateSource(String name) throws IOException {
        // A classpath resource wins over a file with the same name, because the file lookup is
        // reached only on a classpath miss.
        if (getClass().getClassLoader().getResource(name) != null) {
            return name;
        } else {
            File resolved = resolver.resolve(name);
            if (resolved.exists()) {
                return resolved;
            } else {
                // Returning null tells FreeMarker the template does not exist, instead of
                // throwing.
                return null;
            }
        }
    }

    @Override
    public long getLastModified(Object templateSource) {
        if (templateSource instanceof File) {
            return ((File) templateSource).lastModified();
        } else {
            // A String source is looked up again. A classpath name such as mail.ftl comes back as
            // the same String, so its modification time is reported as 0; only files give a real
            // timestamp.
            try {
                templateSource = findTemplateSource(templateSource.toString());
            } catch (IOException ioe) {
                return 0;
            }
            if (templateSource == null || !(templateSource instanceof File)) {
                return 0;
            } else {
                return ((File) templateSource).lastModified();
            }
        }
    }

    @Override
    public Reader getReader(Object templateSource, String encoding)
            throws IOException {
        if (templateSource != null) {
            // A File source's toString is its path, which is first tried as a resource name before
            // being opened from disk.
            String fileName = templateSource.toString();
            InputStream stream =
                getClass().getClassLoader().getResourceAsStream(fileName);
            if (stream != null) {
                return new InputStreamReader(stream, encoding);
            } else {
                File file = new File(fileName);
                return new InputStreamReader(new FileInputStream(file), encoding);
            }
        } else {
            return null;
        }
    }

    @Inject
    public ClassOrFileTemplateResourceLoader(FilePathResolver resolver) {
        this.resolver = resolver;
    }
}
