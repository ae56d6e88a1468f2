/*
 * Holds thirteen optional string settings and four string-keyed maps as a plain Jackson-bound
 * model, where each JSON key named in a @JsonProperty annotation fills the field of the same name.
 * Every property can be set three ways: a fluent method that returns this for chaining, a JavaBean
 * setter, or, for maps only, a put…Item method that creates the map on first use. equals, hashCode
 * and toString all read the same seventeen fields, so two instances compare equal exactly when
 * every field matches.
 */
package com.aerospike.cirya.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null, and Jackson
 * or a caller fills them in afterwards through the annotated fields or the setters.
 */
public class GenericClusterConfig {
  
  /**
   * Every field starts as null, so a JSON key missing from the input, or a property never set,
   * stays null rather than empty, and equals and toString treat that null as a value of its own.
   */
  @JsonProperty("group")
  private String group = null;
  
  @JsonProperty("archivePath")
  private String archivePath = null;
  
  @JsonProperty("downloadScript")
  private String downloadScript = null;
  
  @JsonProperty("downloadUserName")
  private String downloadUserName = null;
  
  @JsonProperty("downloadUserPassword")
  private String downloadUserPassword = null;
  
  @JsonProperty("installScript")
  private String installScript = null;
  
  @JsonProperty("startScript")
  private String startScript = null;
  
  @JsonProperty("stopScript")
  private String stopScript = null;
  
  @JsonProperty("abortScript")
  private String abortScript = null;
  
  @JsonProperty("isRunningScript")
  private String isRunningScript = null;
  
  @JsonProperty("cleanupScript")
  private String cleanupScript = null;
  
  @JsonProperty("paramsProvider")
  private String paramsProvider = null;
  
  @JsonProperty("appIdScript")
  private String appIdScript = null;
  
  /**
   * The four maps are held by reference: the fluent method and the setter store the caller's map
   * itself, and the getter hands back that same map, so a change made through either side is seen
   * by the other.
   */
  @JsonProperty("copyFiles")
  private Map<String, String> copyFiles = null;
  
  @JsonProperty("templates")
  private Map<String, String> templates = null;
  
  /**
   * Values in params and env are typed Object, so whatever Jackson reads for a key (string,
   * number, nested map or list) is kept as it is, with no conversion.
   */
  @JsonProperty("params")
  private Map<String, Object> params = null;
  
  @JsonProperty("env")
  private Map<String, Object> env = null;
  
  
  /**
   * Assigns the field and returns this, so calls such as new
   * GenericClusterConfig().group(g).startScript(s) can be chained; the same pattern repeats for
   * every property below.
   */
  public GenericClusterConfig group(String group) {
    this.group = group;
    return this;
  }

  /**
   * Get group
   * @return group
   **/
  @ApiModelProperty(value = "")
  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  
  public GenericClusterConfig archivePath(String archivePath) {
    this.archivePath = archivePath;
    return this;
  }

  /**
   * Get archivePath
   * @return archivePath
   **/
  @ApiModelProperty(value = "")
  public String getArchivePath() {
    return archivePath;
  }

  public void setArchivePath(String archivePath) {
    this.archivePath = archivePath;
  }

  
  public GenericClusterConfig downloadScript(String downloadScript) {
    this.downloadScript = downloadScript;
    return this;
  }

  /**
   * Get downloadScript
   * @return downloadScript
   **/
  @ApiModelProperty(value = "")
  public String getDownloadScript() {
    return downloadScript;
  }

  public void setDownloadScript(String downloadScript) {
    this.downloadScript = downloadScript;
  }

  
  public GenericClusterConfig downloadUserName(String downloadUserName) {
    this.downloadUserName = downloadUserName;
    return this;
  }

  /**
   * Get downloadUserName
   * @return downloadUserName
   **/
  @ApiModelProperty(value = "")
  public String getDownloadUserName() {
    return downloadUserName;
  }

  public void setDownloadUserName(String downloadUserName) {
    this.downloadUserName = downloadUserName;
  }

  
  public GenericClusterConfig downloadUserPassword(String downloadUserPassword) {
    this.downloadUserPassword = downloadUserPassword;
    return this;
  }

  /**
   * Get downloadUserPassword
   * @return downloadUserPassword
   **/
  @ApiModelProperty(value = "")
  public String getDownloadUserPassword() {
    return downloadUserPassword;
  }

  public void setDownloadUserPassword(String downloadUserPassword) {
    this.downloadUserPassword = downloadUserPassword;
  }

  
  public GenericClusterConfig installScript(String installScript) {
    this.installScript = installScript;
    return this;
  }

  /**
   * Get installScript
   * @return installScript
   **/
  @ApiModelProperty(value = "")
  public String getInstallScript() {
    return installScript;
  }

  public void setInstallScript(String installScript) {
    this.installScript = installScript;
  }

  
  public GenericClusterConfig startScript(String startScript) {
    this.startScript = startScript;
    return this;
  }

  /**
   * Get startScript
   * @return startScript
   **/
  @ApiModelProperty(value = "")
  public String getStartScript() {
    return startScript;
  }

  public void setStartScript(String startScript) {
    this.startScript = startScript;
  }

  
  public GenericClusterConfig stopScript(String stopScript) {
    this.stopScript = stopScript;
    return this;
  }

  /**
   * Get stopScript
   * @return stopScript
   **/
  @ApiModelProperty(value = "")
  public String getStopScript() {
    return stopScript;
  }

  public void setStopScript(String stopScript) {
    this.stopScript = stopScript;
  }

  
  public GenericClusterConfig abortScript(String abortScript) {
    this.abortScript = abortScript;
    return this;
  }

  /**
   * Get abortScript
   * @return abortScript
   **/
  @ApiModelProperty(value = "")
  public String getAbortScript() {
    return abortScript;
  }

  public void setAbortScript(String abortScript) {
    this.abortScript = abortScript;
  }

  
  public GenericClusterConfig isRunningScript(String isRunningScript) {
    this.isRunningScript = isRunningScript;
    return this;
  }

  /**
   * Get isRunningScript
   * @return isRunningScript
   **/
  @ApiModelProperty(value = "")
  public String getIsRunningScript() {
    return isRunningScript;
  }

  public void setIsRunningScript(String isRunningScript) {
    this.isRunningScript = isRunningScript;
  }

  
  public GenericClusterConfig cleanupScript(String cleanupScript) {
    this.cleanupScript = cleanupScript;
    return this;
  }

  /**
   * Get cleanupScript
   * @return cleanupScript
   **/
  @ApiModelProperty(value = "")
  public String getCleanupScript() {
    return cleanupScript;
  }

  public void setCleanupScript(String cleanupScript) {
    this.cleanupScript = cleanupScript;
  }

  
  public GenericClusterConfig paramsProvider(String paramsProvider) {
    this.paramsProvider = paramsProvider;
    return this;
  }

  /**
   * Get paramsProvider
   * @return paramsProvider
   **/
  @ApiModelProperty(value = "")
  public String getParamsProvider() {
    return paramsProvider;
  }

  public void setParamsProvider(String paramsProvider) {
    this.paramsProvider = paramsProvider;
  }

  
  public GenericClusterConfig appIdScript(String appIdScript) {
    this.appIdScript = appIdScript;
    return this;
  }

  /**
   * Get appIdScript
   * @return appIdScript
   **/
  @ApiModelProperty(value = "")
  public String getAppIdScript() {
    return appIdScript;
  }

  public void setAppIdScript(String appIdScript) {
    this.appIdScript = appIdScript;
  }

  
  public GenericClusterConfig copyFiles(Map<String, String> copyFiles) {
    this.copyFiles = copyFiles;
    return this;
  }

  /**
   * Creates an empty HashMap only while copyFiles is still null, then adds the entry; if a map was
   * already supplied through copyFiles or setCopyFiles, the entry goes into that caller's map, and
   * a repeated key replaces the earlier value.
   */
  public GenericClusterConfig putCopyFilesItem(String key, String copyFilesItem) {
    if (this.copyFiles == null) {
      this.copyFiles = new HashMap<String, String>();
    }
    this.copyFiles.put(key, copyFilesItem);
    return this;
  }

  /**
   * Get copyFiles
   * @return copyFiles
   **/
  @ApiModelProperty(value = "")
  public Map<String, String> getCopyFiles() {
    return copyFiles;
  }

  public void setCopyFiles(Map<String, String> copyFiles) {
    this.copyFiles = copyFiles;
  }

  
  public GenericClusterConfig templates(Map<String, String> templates) {
    this.templates = templates;
    return this;
  }

  /**
   * Uses the same lazy creation as putCopyFilesItem: the first call on a null templates field
   * allocates the map, and later calls reuse it.
   */
  public GenericClusterConfig putTemplatesItem(String key, String templatesItem) {
    if (this.templates == null) {
      this.templates = new HashMap<String, String>();
    }
    this.templates.put(key, templatesItem);
    return this;
  }

  /**
   * Get templates
   * @return templates
   **/
  @ApiModelProperty(value = "")
  public Map<String, String> getTemplates() {
    return templates;
  }

  public void setTemplates(Map<String, String> templates) {
    this.templates = templates;
  }

  
  public GenericClusterConfig params(Map<String, Object> params) {
    this.params = params;
    return this;
  }

  /**
   * Calling putParamsItem after params(null) starts a fresh map instead of failing, because the
   * null check runs before every put.
   */
  public GenericClusterConfig putParamsItem(String key, Object paramsItem) {
    if (this.params == null) {
      this.params = new HashMap<String, Object>();
    }
    this.params.put(key, paramsItem);
    return this;
  }

  /**
   * Get params
   * @return params
   **/
  @ApiModelProperty(value = "")
  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }

  
  public GenericClusterConfig env(Map<String, Object> env) {
    this.env = env;
    return this;
  }

  /**
   * Two calls, putEnvItem("A", 1) and then putEnvItem("A", 2), leave a single entry A=2, since
   * HashMap.put overwrites an existing key.
   */
  public GenericClusterConfig putEnvItem(String key, Object envItem) {
    if (this.env == null) {
      this.env = new HashMap<String, Object>();
    }
    this.env.put(key, envItem);
    return this;
  }

  /**
   * Get env
   * @return env
   **/
  @ApiModelProperty(value = "")
  public Map<String, Object> getEnv() {
    return env;
  }

  public void setEnv(Map<String, Object> env) {
    this.env = env;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass is never
    // equal to a plain GenericClusterConfig, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GenericClusterConfig genericClusterConfig = (GenericClusterConfig) o;
    // Each field is compared with Objects.equals, so two nulls match but a null map and an empty
    // map do not: a config whose copyFiles is null is unequal to one holding an empty map. Maps
    // are compared by their entries, not by identity.
    return Objects.equals(this.group, genericClusterConfig.group) &&
        Objects.equals(this.archivePath, genericClusterConfig.archivePath) &&
        Objects.equals(this.downloadScript, genericClusterConfig.downloadScript) &&
        Objects.equals(this.downloadUserName, genericClusterConfig.downloadUserName) &&
        Objects.equals(this.downloadUserPassword, genericClusterConfig.downloadUserPassword) &&
        Objects.equals(this.installScript, genericClusterConfig.installScript) &&
        Objects.equals(this.startScript, genericClusterConfig.startScript) &&
        Objects.equals(this.stopScript, genericClusterConfig.stopScript) &&
        Objects.equals(this.abortScript, genericClusterConfig.abortScript) &&
        Objects.equals(this.isRunningScript, genericClusterConfig.isRunningScript) &&
        Objects.equals(this.cleanupScript, genericClusterConfig.cleanupScript) &&
        Objects.equals(this.paramsProvider, genericClusterConfig.paramsProvider) &&
        Objects.equals(this.appIdScript, genericClusterConfig.appIdScript) &&
        Objects.equals(this.copyFiles, genericClusterConfig.copyFiles) &&
        Objects.equals(this.templates, genericClusterConfig.templates) &&
        Objects.equals(this.params, genericClusterConfig.params) &&
        Objects.equals(this.env, genericClusterConfig.env);
  }

  /**
   * Hashes the same seventeen fields that equals compares, so equal objects give equal hash codes;
   * changing any field, or an entry inside one of the held maps, changes the hash, so an instance
   * used as a HashMap key must not be modified while it is stored.
   */
  @Override
  public int hashCode() {
    return Objects.hash(group, archivePath, downloadScript, downloadUserName, downloadUserPassword, installScript, startScript, stopScript, abortScript, isRunningScript, cleanupScript, paramsProvider, appIdScript, copyFiles, templates, params, env);
  }

  /**
   * Builds a multi-line block with one "name: value" line per field, in declaration order and
   * indented four spaces; each value runs through toIndentedString so that multi-line nested text
   * stays aligned.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GenericClusterConfig {\n");
    
    sb.append("    group: ").append(toIndentedString(group)).append("\n");
    sb.append("    archivePath: ").append(toIndentedString(archivePath)).append("\n");
    sb.append("    downloadScript: ").append(toIndentedString(downloadScript)).append("\n");
    sb.append("    downloadUserName: ").append(toIndentedString(downloadUserName)).append("\n");
    sb.append("    downloadUserPassword: ").append(toIndentedString(downloadUserPassword)).append("\n");
    sb.append("    installScript: ").append(toIndentedString(installScript)).append("\n");
    sb.append("    startScript: ").append(toIndentedString(startScript)).append("\n");
    sb.append("    stopScript: ").append(toIndentedString(stopScript)).append("\n");
    sb.append("    abortScript: ").append(toIndentedString(abortScript)).append("\n");
    sb.append("    isRunningScript: ").append(toIndentedString(isRunningScript)).append("\n");
    sb.append("    cleanupScript: ").append(toIndentedString(cleanupScript)).append("\n");
    sb.append("    paramsProvider: ").append(toIndentedString(paramsProvider)).append("\n");
    sb.append("    appIdScript: ").append(toIndentedString(appIdScript)).append("\n");
    // A map prints through its own toString, for example {a=b}, and a null map prints as the word
    // null.
    sb.append("    copyFiles: ").append(toIndentedString(copyFiles)).append("\n");
    sb.append("    templates: ").append(toIndentedString(templates)).append("\n");
    sb.append("    params: ").append(toIndentedString(params)).append("\n");
    sb.append("    env: ").append(toIndentedString(env)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // The null check is needed because o.toString() below would throw a NullPointerException for
    // an unset field; such a field prints as null instead.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline so that continuation lines sit under their field: a
    // nested value printing as "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }".
    // The first line gets no extra indent because the caller has already written the field label
    // in front of it.
    return o.toString().replace("\n", "\n    ");
  }
}
