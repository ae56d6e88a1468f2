/*
 * Holds the settings for one generic cluster group: lifecycle scripts, the archive location and
 * download credentials, and maps of files to copy, templates, params and environment values.
 * Jackson fills it through the protected no-arg constructor and skips unknown JSON properties. The
 * builder gives empty HashMaps for the maps and DEFAULT_DOWNLOAD_SCRIPT for downloadScript when
 * they are not set. The map getters return new copies, so callers can't change the config's maps.
 */
package com.aerospike.cirya.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
@Getter
@ToString
@Builder(toBuilder = true)
public class GenericClusterConfig {
    /**
     * This is used for downloadScript when the builder is not given one.
     */
    public final static String DEFAULT_DOWNLOAD_SCRIPT = "file://scripts/download-file.sh.ftl";

    protected String group;

    protected String archivePath;

    @Builder.Default
    protected String downloadScript = DEFAULT_DOWNLOAD_SCRIPT;

    protected String downloadUserName;

    protected String downloadUserPassword;

    protected String installScript;

    protected String startScript;

    protected String stopScript;

    protected String abortScript;

    /**
     * A JSON key "statusScript" fills this field as well as "isRunningScript".
     */
    @JsonAlias("statusScript")
    protected String isRunningScript;

    protected String cleanupScript;

    protected String paramsProvider;

    protected String appIdScript;

    @Builder.Default
    protected Map<String, String> copyFiles = new HashMap<>();

    @Builder.Default
    protected Map<String, String> templates = new HashMap<>();

    @Builder.Default
    protected Map<String, Object> params = new HashMap<>();

    @Builder.Default
    protected Map<String, Object> env = new HashMap<>();

    /**
     * A field can still be null, for example from an explicit JSON null or the all-args
     * constructor, so null gives a new empty map instead of null.
     */
    public Map<String, Object> getParams() {
        if (params == null) {
            return new HashMap<>();
        }

        return new HashMap<>(params);
    }

    public Map<String, Object> getEnv() {
        if (env == null) {
            return new HashMap<>();
        }

        return new HashMap<>(env);
    }

    public Map<String, String> getCopyFiles() {
        if (copyFiles == null) {
            return new HashMap<>();
        }

        return new HashMap<>(copyFiles);
    }

    public Map<String, String> getTemplates() {
        if (templates == null) {
            return new HashMap<>();
        }

        return new HashMap<>(templates);
    }

    /**
     * Declaring the builder class here makes its constructor protected, so other code starts from
     * builder() or toBuilder().
     */
    public static class GenericClusterConfigBuilder {
        protected GenericClusterConfigBuilder() {
        }
    }
}
