/*
 * Pairs a TLS name with its port, which is kept as a string and read from the JSON key tls-port.
 */
package com.aerospike.cirya.aerospike;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class AerospikeTlsEndpoint {
    private final String name;
    @JsonProperty("tls-port")
    private final String tlsPort;

    private AerospikeTlsEndpoint() {
        this(null, null);
    }
}
