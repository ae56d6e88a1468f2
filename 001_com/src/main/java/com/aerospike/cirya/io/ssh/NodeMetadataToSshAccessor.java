/*
 * Copies a jclouds node's public addresses, login port, user and credential flags into an
 * SshAccessor. An absent password or private key becomes null, so SshClientAdaptor can test them
 * directly.
 */
package com.aerospike.cirya.io.ssh;

import java.util.function.Function;

import javax.inject.Singleton;

import org.jclouds.compute.domain.NodeMetadata;

@Singleton
public class NodeMetadataToSshAccessor implements Function<NodeMetadata, SshAccessor> {

    @Override
    public SshAccessor apply(NodeMetadata nodeMetadata) {
        return new SshAccessor(nodeMetadata.getPublicAddresses(),
                nodeMetadata.getLoginPort(),
                nodeMetadata.getCredentials().getUser(),
                nodeMetadata.getCredentials().getOptionalPassword().orNull(),
                nodeMetadata.getCredentials().getOptionalPrivateKey().orNull(),
                nodeMetadata.getCredentials().shouldAuthenticateSudo());
    }
}
