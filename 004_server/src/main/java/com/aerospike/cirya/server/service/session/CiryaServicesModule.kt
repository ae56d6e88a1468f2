/*
 * Hands out service objects for each session, each one taken from a Guice injector built for the
 * config file path that SessionWebService reports. Injectors are cached by path, together with the
 * file's modification time. When a request finds that the file's time has changed, it drops the
 * cached injector, schedules that injector's services to close after ten minutes, and builds a new
 * injector. Entries pushed out by the cache's size limit are closed at once through the removal
 * listener. All cache reads and rebuilds run under one lock.
 */
package com.aerospike.cirya.server.service.session

import com.aerospike.cirya.aerospike.AerospikeService
import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.config.CiryaConfig
import com.aerospike.cirya.container.ContainerService
import com.aerospike.cirya.fault.ClockSkewInducer
import com.aerospike.cirya.fault.FaultFactory
import com.aerospike.cirya.fault.NetworkBreaker
import com.aerospike.cirya.generic.GenericService
import com.aerospike.cirya.infrastructure.InfrastructureService
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.github.benmanes.caffeine.cache.RemovalCause
import com.github.benmanes.caffeine.cache.RemovalListener
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Provides
import com.google.inject.name.Names
import com.google.inject.util.Modules
import com.strandls.alchemy.inject.AlchemyModule
import com.strandls.alchemy.inject.AlchemyModuleLister
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CiryaServicesModule : AbstractModule() {

    companion object {
        private val log: Logger = LoggerFactory.getLogger(CiryaServicesModule::class.java)
    }

    /**
     * Keyed by the config path exactly as the session gives it. Each value pairs an injector with
     * the file's modification time when the injector was built. Past 10,000 paths an entry is
     * evicted, and the listener closes its services immediately.
     */
    private val injectorCache: LoadingCache<String, InjectorEntry> = Caffeine.newBuilder()
        .removalListener(RemovalListener<String, InjectorEntry> { _, value: InjectorEntry?, cause: RemovalCause ->
            // An entry invalidated for a changed config file is closed later by shutdown().
            if (cause.wasEvicted()) closeInjector(value!!.injector)
        })
        .maximumSize(10_000)
        .build(CacheLoader<String, InjectorEntry> { key: String ->
            val modules = AlchemyModuleLister()
                .getModules(AlchemyModule.Environment.Prod, "com.aerospike")
            // The session's config path overrides the module that looks for one in the working directory.
            val injector = Guice.createInjector(Modules.override(modules).with(object : AbstractModule() {
                // Binds the cache key to the named String, so anything that injects that name
                // receives this session's path.
                override fun configure() {
                    bind(String::class.java)
                        .annotatedWith(Names.named("com.aerospike.cirya.config.CiryaConfig.configFilePath"))
                        .toInstance(key)
                }

            }))
            // The time is read after the injector is built. File.lastModified returns 0 for a
            // missing file, so a missing file stores 0 and later checks compare against 0.
            val configFile = File(key)
            val lastModifiedTime = configFile.lastModified()
            InjectorEntry(lastModifiedTime, injector)
        })

    /**
     * Closes five services in this order. It is called only from the removal listener when an
     * entry is evicted.
     */
    private fun closeInjector(injector: Injector) {
        closeQuietly(injector.getInstance(ClusterService::class.java))
        closeQuietly(injector.getInstance(GenericService::class.java))
        closeQuietly(injector.getInstance(AerospikeService::class.java))
        closeQuietly(injector.getInstance(ContainerService::class.java))
        closeQuietly(injector.getInstance(InfrastructureService::class.java))
    }

    /**
     * Only IOException is caught. Any other exception from close stops the remaining closes in
     * closeInjector.
     */
    private fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (ex: IOException) {
            // do nothing
        }
    }

    /**
     * Makes the read, staleness check, invalidation and reload in getRequestScopeInjector atomic.
     * This stops two requests that both see a stale entry from rebuilding it or scheduling its
     * shutdown twice.
     */
    private val injectorCacheLock = Any()

    /**
     * Runs the delayed closes of replaced injectors. As a daemon thread it does not block JVM
     * exit, so closes still pending are dropped when the process ends.
     */
    private val timer = Timer("cirya-injector-reaper", true)

    override fun configure() {
        // because all DI is explicit we don't configure anything here
    }

    /**
     * Example: an entry is built when the file reports 1000. The file is saved and now reports
     * 2000, so the entry is invalidated, passed to shutdown and reloaded with 2000. The next
     * request sees 2000 equal 2000 and reuses the entry.
     */
    private fun getRequestScopeInjector(sessionWebService: SessionWebService): Injector {
        val configFilePath = sessionWebService.configFilePath()

        synchronized(injectorCacheLock) {
            // On the first use of a path this runs the CacheLoader, which builds the injector
            // synchronously while the lock is held.
            var injectorEntry = injectorCache[configFilePath]
            if (injectorEntry!!.configLastModified != File(configFilePath).lastModified()) {
                // IF the config file has changed then close the injector & re-create.
                injectorCache.invalidate(configFilePath)
                // Close the stale entry's services later on a timer.
                shutdown(injectorEntry, configFilePath)
                // Invalidation removes the entry with an explicit cause, which the listener
                // ignores. Services already handed out therefore stay usable until the timer
                // closes them.
                injectorEntry = injectorCache[configFilePath]!!
            }
            return injectorEntry.injector
        }
    }

    /**
     * These providers are unscoped, so each injection looks up the session's path again and may
     * trigger a reload. The returned object comes from the per-path injector, not from the
     * injector that installed this module.
     */
    @Provides
    fun getRequestScopedContainerService(sessionWebService: SessionWebService): ContainerService =
        getRequestScopeInjector(sessionWebService).getInstance(ContainerService::class.java)

    @Provides
    fun getRequestScopedGenericService(sessionWebService: SessionWebService): GenericService =
        getRequestScopeInjector(sessionWebService).getInstance(GenericService::class.java)

    @Provides
    fun getRequestScopedClusterService(sessionWebService: SessionWebService): ClusterService =
        getRequestScopeInjector(sessionWebService).getInstance(ClusterService::class.java)

    @Provides
    fun getRequestScopedAerospikeService(sessionWebService: SessionWebService): AerospikeService =
        getRequestScopeInjector(sessionWebService).getInstance(AerospikeService::class.java)

    @Provides
    fun getRequestScopedInfrastructureService(sessionWebService: SessionWebService): InfrastructureService =
        getRequestScopeInjector(sessionWebService).getInstance(InfrastructureService::class.java)

    @Provides
    fun getRequestScopedCiryaConfig(sessionWebService: SessionWebService): CiryaConfig =
        getRequestScopeInjector(sessionWebService).getInstance(CiryaConfig::class.java)

    @Provides
    fun getRequestScopedFaultFactory(sessionWebService: SessionWebService): FaultFactory =
        getRequestScopeInjector(sessionWebService).getInstance(FaultFactory::class.java)

    @Provides
    fun getRequestScopedClockSkewInducer(sessionWebService: SessionWebService): ClockSkewInducer =
        getRequestScopeInjector(sessionWebService).getInstance(ClockSkewInducer::class.java)

    @Provides
    fun getRequestScopedNetworkBreaker(sessionWebService: SessionWebService): NetworkBreaker =
        getRequestScopeInjector(sessionWebService).getInstance(NetworkBreaker::class.java)

    /**
     * Closes the stale entry's AerospikeService, ContainerService, GenericService and
     * InfrastructureService in that order.
     */
    private fun shutdown(injectorEntry: InjectorEntry, configFilePath: String) {
        // The delay is 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    // If any close throws, the later ones in this list are skipped. The error is
                    // logged with the file path and nothing is retried.
                    injectorEntry.injector.getInstance(AerospikeService::class.java)?.close()
                    injectorEntry.injector.getInstance(ContainerService::class.java)?.close()
                    injectorEntry.injector.getInstance(GenericService::class.java)?.close()
                    injectorEntry.injector.getInstance(InfrastructureService::class.java)?.close()

                } catch (ex: Throwable) {
                    log.error("Error closing services for file {}", configFilePath, ex)
                }

            }
        }, 10 * 60 * 1000L)
    }

}
