/*
 * Groups the TLS settings: certificate configs keyed by name, plus one endpoint each for
 * heartbeat, service and fabric.
 */
package com.aerospike.cirya.aerospike;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class AerospikeTlsConfig {

    private final Map<String, AerospikeTlsCertConfig> names;
    private final AerospikeTlsEndpoint heartbeat;
    private final AerospikeTlsEndpoint service;
    private final AerospikeTlsEndpoint fabric;

    /**
     * This form starts names as an empty, mutable map, so names is non-null while the three
     * endpoints are null.
     */
    private AerospikeTlsConfig() {
        this(new HashMap<String, AerospikeTlsCertConfig>(), null, null, null);
    }

}
