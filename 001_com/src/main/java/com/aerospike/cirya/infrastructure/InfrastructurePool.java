/*
 * Holds the settings of one infrastructure pool as a value object built through a Lombok builder;
 * only provider can change after construction, and it is "fixed" when the builder does not set it.
 */
package com.aerospike.cirya.infrastructure;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class InfrastructurePool {
    @Getter
    @Setter
    @Builder.Default
    private String provider = "fixed";
    private final String endpoint;
    private final String identity;
    /**
     * This is left out of the generated toString so that logged pool objects do not show the
     * secret.
     */
    @ToString.Exclude
    private final String credential;
    private final String image;
    private final String locationId;
    private final String hardwareProfile;
    private final String network;
    private final Map<String, Object> providerConfiguration;
}
