/*
 * Builds a jclouds ComputeService for one pool on a background thread that the constructor starts.
 * get() polls until that thread ends, then returns the service or throws if none was built.
 * Initialization turns pool fields into jclouds override properties and credentials. It also adds
 * a module that binds shared collaborators (template processor, config path, file resolver, ssh
 * client pool, the pool and its name) so jclouds-side components can inject them. close() releases
 * the service context and clears the reference, and any later get() throws.
 */
package com.aerospike.cirya.infrastructure;

import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.io.TemplateProcessor;
import com.aerospike.cirya.io.ssh.SshClientPool;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Names;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcloudsComputeServiceProvider implements Provider<ComputeService>, Closeable {
    private static final Logger log = LoggerFactory.getLogger(JcloudsComputeServiceProvider.class);
    public static final String INFRASTRUCTURE_POOL = "com.aerospike.cirya.jclouds.fixed.pool";
    public static final String INFRASTRUCTURE_POOL_NAME = "com.aerospike.cirya.jclouds.fixed.poolName";
    /**
     * This is set in a finally block, so it turns true even when initialization fails; get() then
     * finds no service.
     */
    private final AtomicBoolean initializationDone = new AtomicBoolean(false);
    /**
     * This is set only when initialization succeeds and is cleared by close().
     */
    private final AtomicReference<ComputeService> computeService = new AtomicReference<>();
    private final InfrastructurePool pool;
    private final String configFilePath;
    private final FilePathResolver filePathResolver;
    private final List<Module> computeServiceModules;
    private final TemplateProcessor templateProcessor;
    private final String poolName;
    private final SshClientPool sshClientPool;

    @Inject
    public JcloudsComputeServiceProvider(
            @Named("InfrastructureComputeServiceModules") List<Module> computeServiceModules,
            TemplateProcessor templateProcessor,
            @Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath,
            FilePathResolver filePathResolver, SshClientPool sshClientPool, @Assisted String poolName, @Assisted InfrastructurePool pool) {
        this.configFilePath = configFilePath;
        this.filePathResolver = filePathResolver;
        this.computeServiceModules = computeServiceModules;
        this.templateProcessor = templateProcessor;
        this.poolName = poolName;
        this.pool = pool;
        this.sshClientPool = sshClientPool;

        // Initialize in the background; get() waits until this is done.
        new Thread(() -> {
            try {
                initializeComputeService();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                initializationDone.set(true);
            }
        }).start();
    }


    private void initializeComputeService() throws Exception {
        Properties properties = new Properties();
        // Only openstack-nova gets an endpoint property from the pool; other providers get none
        // here.
        if ("openstack-nova".equals(pool.getProvider())) {
            properties.put("openstack-nova.endpoint", pool.getEndpoint());
        }

        if (pool.getProviderConfiguration() != null) {
            // This is added after the endpoint, so a same-named key in providerConfiguration
            // replaces it.
            properties.putAll(pool.getProviderConfiguration());
        }
        // The test is on locationId, but the region is the image text before the first slash, e.g.
        // image "region-a/img-1" gives jclouds.regions "region-a".
        if (!StringUtils.isBlank(pool.getLocationId())) {
            properties.put("jclouds.regions", pool.getImage().split("/")[0]);
        }

        // The injected list is copied, so adding the local module does not change the shared list.
        List<Module> modules = new ArrayList<>(this.computeServiceModules);
        modules.addAll(ImmutableSet.<Module>of(
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(TemplateProcessor.class).toInstance(templateProcessor);
                        bind(String.class).annotatedWith(Names.named("com.aerospike.cirya.config.CiryaConfig.configFilePath")).toInstance(configFilePath);
                        bind(FilePathResolver.class).toInstance(filePathResolver);
                        // This caps jclouds ssh retries at 2.
                        bind(Integer.class).annotatedWith(Names.named("jclouds.ssh.max-retries")).toInstance(2);
                        bind(String.class).annotatedWith(Names.named(INFRASTRUCTURE_POOL_NAME)).toInstance(poolName);
                        bind(InfrastructurePool.class).annotatedWith(Names.named(INFRASTRUCTURE_POOL)).toInstance(pool);
                        bind(SshClientPool.class).toInstance(sshClientPool);
                    }
                }));
        // A null identity becomes an empty string, and the credential may be read from a file by
        // parseCredential.
        ContextBuilder builder = ContextBuilder.newBuilder(pool.getProvider())
                .credentials(pool.getIdentity() == null ? "" : pool.getIdentity(),
                        parseCredential(pool.getCredential()))
                .modules(modules).overrides(properties);

        log.info("initializing {}", builder.getApiMetadata());
        // The context is built synchronously on the background thread; get() can see the service
        // only after this set.
        computeService.set(builder.buildView(ComputeServiceContext.class).getComputeService());
    }

    private String parseCredential(String credential) throws IOException {
        if (credential != null && credential.startsWith("file://")) {
            return (Files.toString(new File(credential.replaceFirst("file://", "")), Charset.defaultCharset()));
        } else {
            return credential;
        }
    }

    @Override
    public ComputeService get() {
        // This waits in 10 ms steps with no timeout, so callers block until initialization ends,
        // whether it succeeded or failed.
        while (!initializationDone.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The caller is cancelled: its flag is kept and it stops waiting.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }

        ComputeService service = computeService.get();
        // A null here means initialization failed or close() has already run.
        if (service == null) {
            throw new RuntimeException("Could not connect to infrastructure service. Please check the endpoint ips and credentials.");
        }
        return service;
    }

    @Override
    public void close() {
        // A second close() finds null and does nothing.
        if (computeService.get() != null) {
            IOUtils.closeQuietly(computeService.get().getContext());
            computeService.set(null);
        }
    }
}
