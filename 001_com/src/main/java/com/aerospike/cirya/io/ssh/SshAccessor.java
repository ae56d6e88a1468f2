package com.aerospike.cirya.io.ssh;

import java.util.Set;

import lombok.ToString;
import lombok.Value;

/**
 * What it takes to open an SSH session to a host. Compared by value: it is the SshClientPool key.
 */
@Value
public class SshAccessor {
    Set<String> addresses;
    int port;
    String user;
    @ToString.Exclude
    String password;
    @ToString.Exclude
    String privateKey;
    boolean authenticateSudo;
}
