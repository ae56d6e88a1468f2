/*
 * Holds the CA, certificate and key file paths for one TLS name, bound to the hyphenated JSON
 * keys. getFileName reduces any path to its last segment.
 */
package com.aerospike.cirya.aerospike;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class AerospikeTlsCertConfig {
    @JsonProperty("ca-file")
    private final String caFile;
    @JsonProperty("cert-file")
    private final String certFile;
    @JsonProperty("key-file")
    private final String keyFile;

    /**
     * Reads none of the fields and uses File.getName, so /etc/tls/ca.pem gives ca.pem.
     */
    public String getFileName(String path) {
        File f = new File(path);
        return f.getName();
    }

    private AerospikeTlsCertConfig() {
        this(null, null, null);
    }

}
