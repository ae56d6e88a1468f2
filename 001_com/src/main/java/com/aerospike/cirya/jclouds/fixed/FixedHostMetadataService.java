/*
 * Keeps each configured host's metadata as a JSON file at a fixed path on that host, and reads,
 * writes or deletes it over SSH. Reads go through a one-minute cache keyed by hostname; on a miss
 * they borrow a pooled SSH client to fetch and parse the file. Writes upload to a temporary path
 * and move it into place as root, and clearing deletes the file. A second cache marks hosts whose
 * file was already created and made world-readable, so that step is skipped while the mark lasts,
 * up to 30 minutes, unless a failed read or a clear removes it.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.ssh.SshAccessor;
import com.aerospike.cirya.io.ssh.SshClientPool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.io.Payload;
import org.jclouds.ssh.SshClient;

@Singleton
public class FixedHostMetadataService {
    private final static String DEFAULT_HOST_METADATA_FILE = "/var/lib/cirya2-fixed.json";
    /**
     * Config map keyed by hostname; each public method throws for a hostname that has no entry
     * here.
     */
    private final Map<String, FixedHostConfig> hostConfigs;
    private final ObjectMapper jsonMapper;
    private final String hostMetadataFile;
    private final FixedHostScriptExecutor fixedHostScriptExecutor;
    private final FixedHostConfigToSshAccessor fixedHostConfigToSshAccessor;
    /**
     * Holds successfully parsed or written metadata for one minute; reads that fail store nothing.
     */
    Cache<String, FixedHostMetadata> hostMetadataCache;
    private final SshClientPool sshClientPool;
    private final Cache<String, Boolean> filesTouchedHostname = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(30, TimeUnit.MINUTES).build();


    @Inject
    public FixedHostMetadataService(@Named("com.aerospike.cirya.jclouds.fixed.config") Map<String, FixedHostConfig> hostConfigs,
                                    SshClientPool sshClientPool,
                                    ObjectMapper jsonMapper,
                                    FixedHostConfigToSshAccessor fixedHostConfigToSshAccessor,
                                    FixedHostScriptExecutor fixedHostScriptExecutor) {
        hostMetadataCache = CacheBuilder.newBuilder().maximumSize(1000)
                .expireAfterWrite(1, TimeUnit.MINUTES).build();
        this.hostConfigs = hostConfigs;
        this.sshClientPool = sshClientPool;
        this.jsonMapper = jsonMapper;
        this.fixedHostConfigToSshAccessor = fixedHostConfigToSshAccessor;
        this.fixedHostScriptExecutor = fixedHostScriptExecutor;
        // todo make configurable
        this.hostMetadataFile = DEFAULT_HOST_METADATA_FILE;
    }

    public FixedHostMetadata getHostMetadata(String hostname) throws Exception {
        FixedHostConfig hostConfig = hostConfigs.get(hostname);
        if (hostConfig == null) {
            throw new RuntimeException("No configuration found for " + hostname);
        }
        FixedHostMetadata cachedHostMetadata = hostMetadataCache.getIfPresent(hostname);
        if (cachedHostMetadata != null) {
            return cachedHostMetadata;
        }

        SshClient client = null;
        FixedHostMetadata metadata = null;
        SshAccessor accessor = fixedHostConfigToSshAccessor.apply(hostConfig);
        try {
            // The touch makes sure the file exists and the chmod lets the SSH user read it before
            // the download; touch leaves an existing file's contents unchanged.
            Boolean touched = filesTouchedHostname.getIfPresent(hostname);
            if (touched == null || !touched) {
                fixedHostScriptExecutor.execScript(hostConfig, "touch " + hostMetadataFile + " ; chmod a+r " + hostMetadataFile, true);
                filesTouchedHostname.put(hostname, true);
            }

            // The borrowed client is handed back in the outer finally on success and on failure,
            // but only if borrowing succeeded.
            client = sshClientPool.borrowObject(accessor);
            Payload contents = client.get(hostMetadataFile);
            try {
                InputStream stream = contents.openStream();
                metadata = jsonMapper.readValue(stream, FixedHostMetadata.class);
                hostMetadataCache.put(hostname, metadata);
            } finally {
                if (contents != null) {
                    contents.close();
                }
            }
        } catch (Exception e) {
            // this is likely not found which is fine
            filesTouchedHostname.invalidate(hostname);
            // Any exception from the touch, borrow, download or parse ends here and returns null.
            // Clearing the mark makes the next read run the touch again; a missing config has
            // already thrown above.
            return null;
        }  finally {
            if (client != null) {
                sshClientPool.returnObject(accessor, client);
            }
        }
        return metadata;
    }

    public void setHostMetadata(String hostname, FixedHostMetadata metadata) throws Exception {
        FixedHostConfig hostConfig = hostConfigs.get(hostname);
        if (hostConfig == null) {
            throw new RuntimeException("No configuration found for " + hostname);
        }

        SshAccessor accessor = fixedHostConfigToSshAccessor.apply(hostConfig);

        SshClient client = sshClientPool.borrowObject(accessor);
        try {
            String json = jsonMapper.writeValueAsString(metadata);
            // The JSON goes to a temporary path first; the root move below then replaces the real
            // file in one step and makes it readable again.
            client.put("/tmp/metadata-file-tmp", json);
        } finally {
            sshClientPool.returnObject(accessor, client);
        }
        ExecResponse moved = fixedHostScriptExecutor.execScript(hostConfig, "mv -f /tmp/metadata-file-tmp " + hostMetadataFile + " && chmod a+r " + hostMetadataFile, true);
        // A non-zero exit from the move or chmod throws, and the cache keeps its previous entry.
        if (moved.getExitStatus() != 0) {
            throw new RuntimeException("Could not save the metadata of " + hostname + ": " + moved);
        }
        // The cache is updated once the move command has succeeded. Callers reading within a minute
        // get this object without going over SSH.
        hostMetadataCache.put(hostname, metadata);
    }

    public void clearHostMetaData(String hostname) throws Exception {
        FixedHostConfig hostConfig = hostConfigs.get(hostname);
        if (hostConfig == null) {
            throw new RuntimeException("No configuration found for " + hostname);
        }
        // The delete runs as root. Dropping both cache entries makes the next getHostMetadata go
        // to the host and touch the file again, which recreates it empty.
        fixedHostScriptExecutor.execScript(hostConfig, "rm -f " + hostMetadataFile, true);
        hostMetadataCache.invalidate(hostname);
        filesTouchedHostname.invalidate(hostname);
    }
}
