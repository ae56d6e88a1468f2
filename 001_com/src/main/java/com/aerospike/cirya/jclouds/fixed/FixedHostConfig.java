package com.aerospike.cirya.jclouds.fixed;

import java.io.File;
import java.util.Set;

import lombok.ToString;
import lombok.Value;

/**
 * One host of a fixed pool as the config describes it. Compared by value: it keys caches and pools.
 */
@Value
public class FixedHostConfig {
    String hostname;
    int sshPort;
    String user;
    @ToString.Exclude
    String password;
    @ToString.Exclude
    String privateKey;
    File privateKeyFile;
    boolean authenticateSudo;
    Set<String> privateAddresses;
}
