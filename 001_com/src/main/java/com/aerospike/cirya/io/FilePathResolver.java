/*
 * Turns template paths into Files. Absolute paths pass through unchanged, a leading tilde is
 * replaced with the user.home system property, and any other path is taken relative to the working
 * directory injected under TEMPLATE_PROCESSOR_CWD.
 */
package com.aerospike.cirya.io;

import java.io.File;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class FilePathResolver {
    private final String workingDir;

    public static final String TEMPLATE_PROCESSOR_CWD =
        "com.aerospike.cirya.io.TemplateProcessor.workingDir";

    @Inject
    public FilePathResolver(
            @Named(TEMPLATE_PROCESSOR_CWD) String workingDir) {
        this.workingDir = workingDir;
    }

    public File resolve(File sourceFile) {
        File resolved;
        String path = sourceFile.getPath();
        if (sourceFile.isAbsolute()) {
            resolved = sourceFile;
        } else if (sourceFile.getPath().startsWith("~")) {
            // quoteReplacement keeps any backslash or dollar sign in the home path literal, so
            // ~/t.ftl with home /home/u becomes /home/u/t.ftl.
            String expanded =
                sourceFile.getPath().replaceFirst("^~",
                    Matcher.quoteReplacement(System.getProperty("user.home")));
            resolved = new File(expanded);
        } else {
            resolved = new File(workingDir, path);
        }
        return resolved;
    }

    public File resolve(String path) {
        return resolve(new File(path));
    }
}
