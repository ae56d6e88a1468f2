/*
 * Builds a new SshAccessor for one configured host from its hostname (as a one-element set), SSH
 * port, user, password, private key and sudo flag; callers use it as the key into the SSH client
 * pool.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.ssh.SshAccessor;
import com.google.common.collect.ImmutableSet;

import java.util.function.Function;

import javax.inject.Singleton;

@Singleton
public class FixedHostConfigToSshAccessor implements Function<FixedHostConfig, SshAccessor> {

    @Override
    public SshAccessor apply(FixedHostConfig hostConfig) {
        return new SshAccessor(ImmutableSet.of(hostConfig.getHostname()), hostConfig.getSshPort(),
                hostConfig.getUser(),
                hostConfig.getPassword(),
                hostConfig.getPrivateKey(),
                hostConfig.isAuthenticateSudo());
    }
}
