/*
 * Detects a remote host's operating system over SSH and caches the answer per host config. apply
 * looks the config up in a Guava LoadingCache. On a miss, the loader renders the distro-detect
 * template, runs it as root through FixedHostScriptExecutor, and parses its output into a jclouds
 * OperatingSystem. Entries live for 100 minutes and at most 1000 are kept, so repeated node
 * conversions skip a fresh SSH round trip.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.domain.LoginCredentials;

@Singleton
public class FixedHostConfigToOs implements Function<FixedHostConfig, OperatingSystem> {
    private static final String DISTRO_DETECT_STRING_TEMPLATE = "/distro-detect.sh";
    LoadingCache<FixedHostConfig, OperatingSystem> osCache = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(100, TimeUnit.MINUTES)
            .build(new CacheLoader<FixedHostConfig, OperatingSystem>() {
                @Override
                public OperatingSystem load(FixedHostConfig hostConfig) throws Exception {
                    LoginCredentials credentials = LoginCredentials.builder()
                            .identity(hostConfig.getUser())
                            .credential(hostConfig.getPassword())
                            .authenticateSudo(true)
                            .build();

                    Map<String, Object> data = new HashMap<>();
                    String script = null;
                    try {
                        // The template is rendered with an empty data map, so it gets no per-host
                        // values.
                        script = FixedHostConfigToOs.this.templateProcessor.processTemplate(DISTRO_DETECT_STRING_TEMPLATE, data);
                    } catch (TemplateException | IOException e) {
                        throw new RuntimeException(e);
                    }

                    ExecResponse response;
                    try {
                        response = FixedHostConfigToOs.this.scriptExecutor.execScript(hostConfig, script, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    // A non-zero exit aborts the load with stderr in the message; Guava does not
                    // cache failed loads, so the next apply runs the script again.
                    if (response.getExitStatus() != 0) {
                        throw new RuntimeException("Error detecting linux distribution: " + response.getError());
                    }
                    String output = response.getOutput();
                    OsFamily family = null;
                    //Ubuntu////xenial////x86_64
                    if (output.toLowerCase().contains("ubuntu")) {
                        family= OsFamily.UBUNTU;
                    } else if (output.toLowerCase().contains("centos")) {
                        family = OsFamily.CENTOS;
                    } else if (output.toLowerCase().contains("redhat") || output.toLowerCase().contains("rhel")) {
                        family = OsFamily.RHEL;
                    } else if (output.toLowerCase().contains("darwin")) {
                        family = OsFamily.DARWIN;
                    } else  {
                        throw new RuntimeException("Unsupported distribution " + output);
                    }
                    // The sample output above splits into ["Ubuntu", "xenial", "x86_64"]. That
                    // gives name Ubuntu, version xenial, arch x86_64 and an empty description,
                    // with 64-bit true because the arch contains "64".
                    String[] parts = output.split("////");
                    if (parts.length < 3 ) {
                        throw new RuntimeException("Unsupported distribution " + output);
                    }
                    return new OperatingSystem(family, parts[0], parts[1], parts[2],
                            "", parts[2].contains("64"));
                }
            });
    private final FixedHostScriptExecutor scriptExecutor;
    private final TemplateProcessor templateProcessor;

    @Override
    public OperatingSystem apply(FixedHostConfig hostConfig) {
        try {
            // Checked loader exceptions come back wrapped in ExecutionException; only their cause
            // is rethrown, inside a RuntimeException.
            return osCache.get(hostConfig);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Inject
    public FixedHostConfigToOs(FixedHostScriptExecutor scriptExecutor, TemplateProcessor templateProcessor) {
        this.scriptExecutor = scriptExecutor;
        this.templateProcessor = templateProcessor;
    }
}
