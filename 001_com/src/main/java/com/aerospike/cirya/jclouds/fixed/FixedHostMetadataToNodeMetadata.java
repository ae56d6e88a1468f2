/*
 * Converts stored host metadata into a jclouds NodeMetadata for a fixed, pre-existing host. The
 * host's config, found by the metadata's hostname, supplies the SSH port, login credentials and
 * private addresses. The public address comes from a ten-minute cache that resolves the hostname
 * and, for loopback or link-local results, asks the host itself over SSH; the operating system
 * comes from FixedHostConfigToOs. Each node is reported as RUNNING at one host-scoped "fixed"
 * location with image id "fixed", and its tags, labels and start time are carried into tags and
 * user metadata.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.HardwareBuilder;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.docker.domain.Port;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.domain.internal.LocationImpl;
import org.jclouds.json.internal.GsonWrapper;

public final class FixedHostMetadataToNodeMetadata implements Function<FixedHostMetadata, NodeMetadata> {

    private final Map<String, FixedHostConfig> hostConfigs;
    private final FixedHostConfigToOs hostConfigToOs;
    private final DateTimeFormatter formatter;
    private final GsonWrapper gsonWrapper;
    private final FixedHostScriptExecutor scriptExecutor;

    /**
     * Keyed by host config, up to 1000 entries, each kept ten minutes after loading.
     */
    LoadingCache<FixedHostConfig, String> hostnameToPublicIpMap = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<FixedHostConfig, String>() {
                @Override
                public String load(FixedHostConfig hostConfig) throws Exception {
                    InetAddress hostAddress = InetAddress.getByName(hostConfig.getHostname());
                    // check if 127 and try and get public IP
                    if (hostAddress.isLoopbackAddress() || hostAddress.isLinkLocalAddress()) {
                        String command;
                        // Picks the command by detected OS family; that lookup may itself run a
                        // script on the host the first time.
                        if (FixedHostMetadataToNodeMetadata.this.hostConfigToOs.apply(hostConfig).getFamily().equals(OsFamily.DARWIN)) {
                            command = "ipconfig getifaddr $(route get 0.0.0.0/0 | grep interface | sed -e 's/.*interface: //g')";
                        } else {
                            command = "ip addr show  $(ip route show to 0.0.0.0/0 | sed -e 's/.* dev //g' | cut -f 1  -d ' ' | head -1) | grep \"inet\\b\" | awk '{print $2}' | cut -d/ -f1";
                        }
                        ExecResponse response = FixedHostMetadataToNodeMetadata.this.scriptExecutor.execScript(hostConfig, command, true);
                        // On a non-zero exit the resolved loopback or link-local address is
                        // returned instead.
                        if (response.getExitStatus() == 0) {
                            return response.getOutput().trim();
                        }
                    }
                    return hostAddress.getHostAddress();
                }
            });

    LoadingCache<FixedHostConfig, String> hostnameToPrivateIpMap = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<FixedHostConfig, String>() {
                @Override
                public String load(FixedHostConfig hostConfig) throws Exception {
                    InetAddress hostAddress = InetAddress.getByName(hostConfig.getHostname());
                    return hostAddress.getHostAddress();
                }
            });


    @Inject
    FixedHostMetadataToNodeMetadata(@Named("com.aerospike.cirya.jclouds.fixed.config") Map<String, FixedHostConfig> hostConfigs,
                                    FixedHostConfigToOs hostConfigToOs,
                                    GsonWrapper gsonWrapper, FixedHostScriptExecutor scriptExecutor) {
        this.hostConfigs = hostConfigs;
        this.hostConfigToOs = hostConfigToOs;
        this.gsonWrapper = gsonWrapper;
        this.formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        this.scriptExecutor = scriptExecutor;
    }

    @Override
    public NodeMetadata apply(FixedHostMetadata hostMetadata) {
        try {
            // Precondition: the metadata's hostname must be a key of the config map, otherwise the
            // later hostConfig calls fail and come out as a RuntimeException.
            FixedHostConfig hostConfig = hostConfigs.get(hostMetadata.getHostname());
            String name = hostMetadata.getName();

            final String group = hostMetadata.getGroup();

            NodeMetadataBuilder builder = new NodeMetadataBuilder();
            // Node id and hostname are both the metadata's hostname; the listing strategy corrects
            // that to the config key before calling here.
            builder.ids(hostMetadata.getHostname())
                    .name(name)
                    .group(group)
                    .hostname(hostMetadata.getHostname())
                    .hardware(new HardwareBuilder().id("").build());

            builder.status(NodeMetadata.Status.RUNNING);

            builder.loginPort(hostConfig.getSshPort());

            LoginCredentials credentials = LoginCredentials.builder()
                    .identity(hostConfig.getUser())
                    .authenticateSudo(hostConfig.isAuthenticateSudo())
                    .credential(hostConfig.getPassword())
                    .privateKey(hostConfig.getPrivateKey())
                    .build();
            String publicAddress = hostMetadata.getHostname();
            // An unresolvable hostname reaches the loader as a checked UnknownHostException,
            // arrives here as ExecutionException, and leaves publicAddress as the hostname itself.
            try {
                publicAddress = hostnameToPublicIpMap.get(hostConfig);
            } catch (ExecutionException e) {
            }

            List<String> privateAddresses = new ArrayList<>(hostConfig.getPrivateAddresses());
            // With no configured private addresses the public address doubles as the only private
            // one, so an empty list becomes a one-element list holding it.
            if (privateAddresses.isEmpty()) {
                privateAddresses.add(publicAddress);
            }
            builder.publicAddresses(ImmutableList.of(publicAddress));
            builder.credentials(credentials);
            builder.privateAddresses(privateAddresses);

            Location location = new LocationImpl(LocationScope.HOST, "fixed",
                    "", null, Collections.emptyList(), Collections.emptyMap());
            builder.location(location);

            String imageId = "fixed";
            builder.imageId(imageId);
            builder.tags(hostMetadata.getTags());
            // FixedHostConfigToOs serves this from its own cache or runs the detect script over
            // SSH.
            builder.operatingSystem(hostConfigToOs.apply(hostConfig));

            List<Port> ports = new ArrayList<>();
            ImmutableMap.Builder<String, String> umdBuilder = ImmutableMap.builder();
            // ImmutableMap.Builder rejects null values, so each value put here is non-null: port
            // bindings are an always-empty list serialized as JSON, and missing labels become an
            // empty JSON object.
            umdBuilder.put("port-bindings", gsonWrapper.toJson(ports));

            umdBuilder.put("labels", gsonWrapper.toJson(hostMetadata.getLabels() != null ? hostMetadata.getLabels() : Collections.emptyMap()));
            // The start time is read as local time in this JVM's default zone and formatted with
            // ISO_ZONED_DATE_TIME, which appends the offset and the zone id in brackets.
            umdBuilder.put("started-at", ZonedDateTime.of(hostMetadata.getStartTime(), ZoneId.systemDefault()).format(formatter));
            // Added only when a key file is configured, which also keeps a null out of the
            // builder.
            if (hostConfig.getPrivateKeyFile() != null) {
                umdBuilder.put("private-key-file", hostConfig.getPrivateKeyFile().getAbsolutePath());
            }
            Map<String, String> userMetadata = umdBuilder.build();
            builder.userMetadata(userMetadata);

            return builder.build();

        } catch (Exception e) {
            // Any failure, including a missing config or a failed OS detection, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
