/*
 * Opens a connected jclouds SshClient for an SshAccessor by trying each of its addresses in turn,
 * with credentials built from the accessor. A connection failure is logged and the next address is
 * tried, and the first client that connects is returned. If none connects, including when the
 * address list is empty, a RuntimeException naming the addresses, port and user is thrown.
 */
package com.aerospike.cirya.io.ssh;

import com.google.common.net.HostAndPort;

import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SshClientAdaptor implements Function<SshAccessor, SshClient> {

	private final static Logger log = LoggerFactory.getLogger(SshClientAdaptor.class);
    
    private final SshClient.Factory sshFactory;

    @Override
    public SshClient apply(SshAccessor accessor) {
        for (String address : accessor.getAddresses()) {
            HostAndPort hostPort = HostAndPort.fromParts(address,
                                                         accessor.getPort());
            // A blank password counts as absent, while the private key is checked only for null.
            // Sudo authentication is requested only when a non-blank password exists to send.
            boolean passwordPresent = !StringUtils.isBlank(accessor.getPassword());
            boolean privateKeyPresent = accessor.getPrivateKey() != null;
            boolean authenticateSudo = accessor.isAuthenticateSudo() && passwordPresent;
            LoginCredentials.Builder credentialBuilder = LoginCredentials.builder()
                .identity(accessor.getUser())
                .authenticateSudo(authenticateSudo);
            if (passwordPresent) {
                credentialBuilder.password(accessor.getPassword());
            }
            if (privateKeyPresent) {
                credentialBuilder
                    .privateKey(accessor.getPrivateKey());
            }
            LoginCredentials credentials = credentialBuilder.build();
            // A new client is built for every address, with the same credentials and the same
            // port.
            SshClient client = sshFactory.create(hostPort, credentials);
            try {
                client.connect();
                return client;
            } catch (Exception e) {
                log.error("Error connecting to {}:{}", address, accessor.getPort(), e);
            }
        }
        throw new RuntimeException(String.format("Error connecting to host:%s port:%d as user:%s",
                StringUtils.join(accessor.getAddresses()),
                accessor.getPort(),
                accessor.getUser()));
    }

    @Inject
    public SshClientAdaptor(SshClient.Factory sshFactory) {
        this.sshFactory = sshFactory;
    }
}
