/*
 * Describes how an Aerospike cluster is installed and run. It carries the generic download,
 * install, start, stop, abort, running-check and cleanup scripts, plus the files, templates,
 * params and env held by GenericClusterConfig, and adds the asd conf template and the TLS config.
 * An instance is made either by the package-private no-arg constructor, which fills asd defaults,
 * or by the nested builder, whose build passes every collected field to the full constructor.
 * toBuilder copies all fields back into a builder, so a caller can change a few of them and build
 * a new config.
 */
package com.aerospike.cirya.aerospike;

import com.aerospike.cirya.generic.GenericClusterConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped rather than failing deserialization, so the input may carry
 * keys that this class does not map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AerospikeClusterConfig extends GenericClusterConfig {

    private final String aerospikeConfTemplate;
    private final AerospikeTlsConfig tls;

    AerospikeClusterConfig() {
        this(null, null, "file://scripts/download-file.sh.ftl", null, null,
                "file://scripts/install-asd.sh.ftl",
                "file://scripts/start-asd-cirya.sh.ftl",
                "while pgrep asd; do pkill -SIGTERM asd; sleep 0.5; done",
                "while pgrep asd; do pkill -SIGKILL asd; sleep 0.5; done",
                "pgrep asd",
                "file://scripts/cleanup-asd.sh.ftl",
                null,
                null,
                new HashMap<String, String>(),
                new HashMap<String, String>(),
                new HashMap<String, Object>(),
                new HashMap<String, Object>(),
                null,
                null);
    }

    /**
     * The arguments follow the superclass order, with the two Aerospike fields last, and both the
     * no-arg constructor and build() must pass them in exactly this order.
     */
    public AerospikeClusterConfig(String group, String archivePath, String downloadScript, String downloadUserName,
                                  String downloadUserPassword, String installScript, String startScript, String stopScript,
                                  String abortScript, String isRunningScript, String cleanupScript, String paramsProvider,
                                  String appIdScript, Map<String, String> copyFiles, Map<String, String> templates,
                                  Map<String, Object> params, Map<String, Object> env, String aerospikeConfTemplate,
                                  AerospikeTlsConfig tls) {
        super(group, archivePath, downloadScript, downloadUserName, downloadUserPassword, installScript, startScript,
                stopScript, abortScript, isRunningScript, cleanupScript, paramsProvider, appIdScript, copyFiles, templates,
                params, env);
        this.aerospikeConfTemplate = aerospikeConfTemplate;
        this.tls = tls;
    }

    /**
     * Starts from an empty builder, so every field, maps included, is null unless it is set, and
     * no script defaults are applied. For example, builder().group(g).build() yields null scripts
     * and null maps.
     */
    public static AerospikeClusterConfigBuilder builder() {
        return new AerospikeClusterConfigBuilder();
    }

    @Override
    public AerospikeClusterConfigBuilder toBuilder() {
        // The maps are handed to the builder by reference and are not copied here, so the builder
        // points at the same map objects as this config.
        return new AerospikeClusterConfigBuilder()
                .group(this.group)
                .archivePath(this.archivePath)
                .downloadScript(this.downloadScript)
                .downloadUserName(this.downloadUserName)
                .downloadUserPassword(this.downloadUserPassword)
                .installScript(this.installScript)
                .startScript(this.startScript)
                .stopScript(this.stopScript)
                .abortScript(this.abortScript)
                .isRunningScript(this.isRunningScript)
                .cleanupScript(this.cleanupScript)
                .paramsProvider(this.paramsProvider)
                .appIdScript(this.appIdScript)
                .copyFiles(this.copyFiles)
                .templates(this.templates)
                .params(this.params)
                .env(this.env)
                .aerospikeConfTemplate(this.aerospikeConfTemplate)
                .tls(this.tls);
    }

    public String getAerospikeConfTemplate() {
        return aerospikeConfTemplate;
    }

    public AerospikeTlsConfig getTls() {
        return tls;
    }

    /**
     * Prints only the two fields declared in this class; the inherited scripts, maps and
     * credentials are left out.
     */
    public String toString() {
        return "AerospikeClusterConfig(aerospikeConfTemplate=" + this.getAerospikeConfTemplate() + ", tls=" + this.getTls() + ")";
    }

    /**
     * Keeps its own private copy of every field, the inherited ones included. Each generic setter
     * is overridden with a covariant return type, so a chain can continue to aerospikeConfTemplate
     * and tls after any generic setter.
     */
    public static class AerospikeClusterConfigBuilder extends GenericClusterConfig.GenericClusterConfigBuilder {
        private String group;
        private String archivePath;
        private String downloadScript;
        private String downloadUserName;
        private String downloadUserPassword;
        private String installScript;
        private String startScript;
        private String stopScript;
        private String abortScript;
        private String isRunningScript;
        private String cleanupScript;
        private String paramsProvider;
        private String appIdScript;
        private Map<String, String> copyFiles;
        private Map<String, String> templates;
        private Map<String, Object> params;
        private Map<String, Object> env;
        private String aerospikeConfTemplate;
        private AerospikeTlsConfig tls;

        /**
         * Package-private, so outside this package a builder comes only from builder() or
         * toBuilder().
         */
        AerospikeClusterConfigBuilder() {
        }

        /**
         * Every generic setter has to be overridden here. A setter that is inherited without an
         * override cannot write these private fields, so build() would drop its value.
         */
        @Override
        public AerospikeClusterConfigBuilder group(String group) {
            this.group = group;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder archivePath(String archivePath) {
            this.archivePath = archivePath;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder downloadScript(String downloadScript) {
            this.downloadScript = downloadScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder downloadUserName(String downloadUserName) {
            this.downloadUserName = downloadUserName;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder downloadUserPassword(String downloadUserPassword) {
            this.downloadUserPassword = downloadUserPassword;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder installScript(String installScript) {
            this.installScript = installScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder startScript(String startScript) {
            this.startScript = startScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder stopScript(String stopScript) {
            this.stopScript = stopScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder abortScript(String abortScript) {
            this.abortScript = abortScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder isRunningScript(String isRunningScript) {
            this.isRunningScript = isRunningScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder cleanupScript(String cleanupScript) {
            this.cleanupScript = cleanupScript;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder paramsProvider(String paramsProvider) {
            this.paramsProvider = paramsProvider;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder appIdScript(String appIdScript) {
            this.appIdScript = appIdScript;
            return this;
        }

        /**
         * Stores the caller's map reference without copying it.
         */
        @Override
        public AerospikeClusterConfigBuilder copyFiles(Map<String, String> copyFiles) {
            this.copyFiles = copyFiles;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder templates(Map<String, String> templates) {
            this.templates = templates;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        @Override
        public AerospikeClusterConfigBuilder env(Map<String, Object> env) {
            this.env = env;
            return this;
        }

        public AerospikeClusterConfigBuilder aerospikeConfTemplate(String aerospikeConfTemplate) {
            this.aerospikeConfTemplate = aerospikeConfTemplate;
            return this;
        }

        public AerospikeClusterConfigBuilder tls(AerospikeTlsConfig tls) {
            this.tls = tls;
            return this;
        }

        @Override
        public AerospikeClusterConfig build() {
            return new AerospikeClusterConfig(group, archivePath, downloadScript, downloadUserName,
                    downloadUserPassword, installScript, startScript, stopScript, abortScript, isRunningScript,
                    cleanupScript, paramsProvider, appIdScript, copyFiles, templates, params, env,
                    aerospikeConfTemplate, tls);
        }

        @Override
        public String toString() {
            return "AerospikeClusterConfig.AerospikeClusterConfigBuilder(group=" + group + ", archivePath="
                    + archivePath + ", downloadScript=" + downloadScript + ", downloadUserName=" + downloadUserName
                    + ", downloadUserPassword=" + downloadUserPassword + ", installScript=" + installScript
                    + ", startScript=" + startScript + ", stopScript=" + stopScript + ", abortScript=" + abortScript
                    + ", isRunningScript=" + isRunningScript + ", cleanupScript=" + cleanupScript + ", paramsProvider="
                    + paramsProvider + ", appIdScript=" + appIdScript + ", copyFiles=" + copyFiles + ", templates="
                    + templates + ", params=" + params + ", env=" + env + ", aerospikeConfTemplate="
                    + aerospikeConfTemplate + ", tls=" + tls + ")";
        }
    }
}
