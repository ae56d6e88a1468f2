/*
 * Turns a fixed-host configuration into a connected jclouds SSH client. It builds login
 * credentials from the user, an optional non-blank password and an optional private-key file read
 * as text. It then asks the injected factory for a client and connects it before returning. The
 * pool factory calls it to create each pooled client.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;

@Singleton
public class FixedHostSshClientAdaptor implements Function<FixedHostConfig, SshClient> {
    private final SshClient.Factory sshFactory;

    @Override
    public SshClient apply(FixedHostConfig hostConfig) {
        HostAndPort hostPort = HostAndPort.fromParts(hostConfig.getHostname(), hostConfig.getSshPort());

        // A blank or whitespace-only password counts as absent, so it is neither set nor able to
        // enable sudo authentication.
        boolean passwordPresent = !StringUtils.isBlank(hostConfig.getPassword());
        boolean privateKeyFilePresent = hostConfig.getPrivateKeyFile() != null;

        // sudo can only be authenticated when a password is available
        boolean authenticateSudo = hostConfig.isAuthenticateSudo() && passwordPresent;

        LoginCredentials.Builder credentialBuilder = LoginCredentials.builder()
                .identity(hostConfig.getUser())
                .authenticateSudo(authenticateSudo);


        if(passwordPresent) {
            credentialBuilder.password(hostConfig.getPassword());
        }

        if(privateKeyFilePresent) {
            try {
                // The key file is read with the platform default charset; a read failure is
                // rethrown unchecked, so no client is created.
                credentialBuilder.privateKey(FileUtils.readFileToString(hostConfig.getPrivateKeyFile(), Charset.defaultCharset()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        LoginCredentials credentials = credentialBuilder.build();

        SshClient client = sshFactory.create(hostPort, credentials);
        // Connecting here hands callers and the pool a live session; connection errors propagate
        // out of apply.
        client.connect();

        return client;
    }

    @Inject
    public FixedHostSshClientAdaptor(SshClient.Factory sshFactory) {
        this.sshFactory = sshFactory;
    }
}
