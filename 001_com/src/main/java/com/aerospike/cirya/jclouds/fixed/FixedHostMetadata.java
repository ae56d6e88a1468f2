/*
 * Holds the node record of a fixed host (tags, labels, group, name, hostname, start time) as a
 * value that Jackson reads and writes. Lombok generates getters, equals, hashCode and toString
 * from all fields. The public all-args constructor serves code, while the private no-args one,
 * forced to null defaults for the final fields, gives Jackson an instance to fill.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The node a fixed host carries, stored as JSON on the host itself; a host without it is free.
 */
@Data
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class FixedHostMetadata {
    private final Set<String> tags;
    private final Map<String, String> labels;
    private final String group;
    private final String name;
    private final String hostname;
    /**
     * The JSR-310 serializer and deserializer let the LocalDateTime round-trip through JSON.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private final LocalDateTime startTime;
}
