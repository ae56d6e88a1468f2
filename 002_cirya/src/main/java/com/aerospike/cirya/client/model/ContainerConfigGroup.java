/*
 * A JSON data holder describing a group's container setup: image, mounts, network, exposed ports,
 * root credentials, type, pool and ssh access. Jackson reads and writes the annotated fields, and
 * the nested TypeEnum maps to and from its string value. Every field starts null. The two
 * collection fields are created lazily by their add and put helpers, so callers can build an
 * instance from scratch by chaining the fluent methods. equals, hashCode and toString all cover
 * the same thirteen fields.
 */
package com.aerospike.cirya.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContainerConfigGroup {

  /**
   * Every field is a reference or boxed type starting at null, so a value left unset stays
   * distinguishable from false, zero or empty.
   */
  @JsonProperty("image")
  private String image = null;

  @JsonProperty("imageFile")
  private String imageFile = null;

  @JsonProperty("mount")
  private Map<String, String> mount = null;

  /**
   * networkName and networkSubnet are free text; no format check happens here, so a subnet string
   * is kept exactly as given.
   */
  @JsonProperty("networkName")
  private String networkName = null;

  @JsonProperty("networkSubnet")
  private String networkSubnet = null;

  /**
   * Boxed Boolean: null means unspecified, which differs from an explicit false.
   */
  @JsonProperty("overlayNetwork")
  private Boolean overlayNetwork = null;

  @JsonProperty("publicPorts")
  private List<Integer> publicPorts = null;

  @JsonProperty("rootUser")
  private String rootUser = null;

  @JsonProperty("rootUserPassword")
  private String rootUserPassword = null;

  @JsonProperty("authenticateSudo")
  private Boolean authenticateSudo = null;

  /**
   * Gets or Sets type
   */
  public enum TypeEnum {
    /**
     * Each constant's JSON text equals its name, so the serialized form is exactly CONTAINER or
     * RAW.
     */
    CONTAINER("CONTAINER"),
    
    RAW("RAW");

    /**
     * The wire text for this constant, used by both the writing and the reading side of the JSON
     * mapping.
     */
    private String value;

    TypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * A linear search for an exact, case-sensitive match. "RAW" gives RAW, but "raw", an unknown
     * string or null gives null. That null then leaves the type field null instead of failing the
     * whole parse.
     */
    @JsonCreator
    public static TypeEnum fromValue(String text) {
      for (TypeEnum b : TypeEnum.values()) {
        // String.valueOf keeps the compare free of a null receiver, and a null text simply fails
        // to match every constant.
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }
  }

  /**
   * Serialized through TypeEnum's string value; it stays null when the JSON text matched no
   * constant.
   */
  @JsonProperty("type")
  private TypeEnum type = null;

  @JsonProperty("pool")
  private String pool = null;

  @JsonProperty("sshAble")
  private Boolean sshAble = null;

  /**
   * Fluent setter that returns this, for chaining such as new
   * ContainerConfigGroup().image(a).pool(b).
   */
  public ContainerConfigGroup image(String image) {
    this.image = image;
    return this;
  }

   /**
   * Backing image
   * @return image
  **/
  @ApiModelProperty(value = "")
  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public ContainerConfigGroup imageFile(String imageFile) {
    this.imageFile = imageFile;
    return this;
  }

   /**
   * Image file used to create the container.
   * 
   * @return imageFile
  **/
  @ApiModelProperty(value = "")
  public String getImageFile() {
    return imageFile;
  }

  public void setImageFile(String imageFile) {
    this.imageFile = imageFile;
  }

  /**
   * Keeps the caller's map itself, not a copy, so later changes to that map show through this
   * object.
   */
  public ContainerConfigGroup mount(Map<String, String> mount) {
    this.mount = mount;
    return this;
  }

  /**
   * Creates a HashMap on first use, so this works on a fresh instance. A repeated key overwrites
   * its earlier value. If mount was set to a caller's map, the entry goes into that map, which
   * must then be mutable.
   */
  public ContainerConfigGroup putMountItem(String key, String mountItem) {
    if (this.mount == null) {
      this.mount = new HashMap<String, String>();
    }
    this.mount.put(key, mountItem);
    return this;
  }

   /**
   * Get mount
   * @return mount
  **/
  @ApiModelProperty(value = "")
  public Map<String, String> getMount() {
    // Returns the live map, so edits made by the caller change this object and its equals and
    // hashCode results.
    return mount;
  }

  public void setMount(Map<String, String> mount) {
    this.mount = mount;
  }

  public ContainerConfigGroup networkName(String networkName) {
    this.networkName = networkName;
    return this;
  }

   /**
   * The network the container should be on
   * @return networkName
  **/
  @ApiModelProperty(value = "")
  public String getNetworkName() {
    return networkName;
  }

  public void setNetworkName(String networkName) {
    this.networkName = networkName;
  }

  public ContainerConfigGroup networkSubnet(String networkSubnet) {
    this.networkSubnet = networkSubnet;
    return this;
  }

   /**
   * The ip subnet the network resides in.
   * 
   * @return networkSubnet
  **/
  @ApiModelProperty(value = "")
  public String getNetworkSubnet() {
    return networkSubnet;
  }

  public void setNetworkSubnet(String networkSubnet) {
    this.networkSubnet = networkSubnet;
  }

  public ContainerConfigGroup overlayNetwork(Boolean overlayNetwork) {
    this.overlayNetwork = overlayNetwork;
    return this;
  }

   /**
   * Determines whether the network is overlay based or native.  If true the network is overlay
   * based.
   * 
   * @return overlayNetwork
  **/
  @ApiModelProperty(value = "")
  public Boolean isOverlayNetwork() {
    // This may return null when the value is unset, and unboxing null into a boolean throws. The
    // annotated field, not this is-named method, ties the value to its JSON key.
    return overlayNetwork;
  }

  public void setOverlayNetwork(Boolean overlayNetwork) {
    this.overlayNetwork = overlayNetwork;
  }

  /**
   * Keeps the caller's list itself; if that list is unmodifiable, a later addPublicPortsItem
   * throws UnsupportedOperationException.
   */
  public ContainerConfigGroup publicPorts(List<Integer> publicPorts) {
    this.publicPorts = publicPorts;
    return this;
  }

  /**
   * Lazily creates an ArrayList. Ports are appended in call order, and duplicates and nulls are
   * kept as given.
   */
  public ContainerConfigGroup addPublicPortsItem(Integer publicPortsItem) {
    if (this.publicPorts == null) {
      this.publicPorts = new ArrayList<Integer>();
    }
    this.publicPorts.add(publicPortsItem);
    return this;
  }

   /**
   * Port list that will be exported to the public IP
   * @return publicPorts
  **/
  @ApiModelProperty(value = "")
  public List<Integer> getPublicPorts() {
    return publicPorts;
  }

  public void setPublicPorts(List<Integer> publicPorts) {
    this.publicPorts = publicPorts;
  }

  public ContainerConfigGroup rootUser(String rootUser) {
    this.rootUser = rootUser;
    return this;
  }

  /**
   * ApiModelProperty only documents the property for Swagger; the JSON name still comes from the
   * field annotation.
   */
  @ApiModelProperty(value = "")
  public String getRootUser() {
    return rootUser;
  }

  public void setRootUser(String rootUser) {
    this.rootUser = rootUser;
  }

  public ContainerConfigGroup rootUserPassword(String rootUserPassword) {
    this.rootUserPassword = rootUserPassword;
    return this;
  }

  @ApiModelProperty(value = "")
  public String getRootUserPassword() {
    return rootUserPassword;
  }

  public void setRootUserPassword(String rootUserPassword) {
    this.rootUserPassword = rootUserPassword;
  }

  public ContainerConfigGroup authenticateSudo(Boolean authenticateSudo) {
    this.authenticateSudo = authenticateSudo;
    return this;
  }

  /**
   * Returns the boxed value, null when unset, so callers must check it before using it as a
   * boolean.
   */
  @ApiModelProperty(value = "")
  public Boolean isAuthenticateSudo() {
    return authenticateSudo;
  }

  public void setAuthenticateSudo(Boolean authenticateSudo) {
    this.authenticateSudo = authenticateSudo;
  }

  /**
   * Takes a constant directly, whereas text input goes through TypeEnum.fromValue, which can yield
   * null.
   */
  public ContainerConfigGroup type(TypeEnum type) {
    this.type = type;
    return this;
  }

   /**
   * Get type
   * @return type
  **/
  @ApiModelProperty(value = "")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public ContainerConfigGroup pool(String pool) {
    this.pool = pool;
    return this;
  }

   /**
   * The resource pool.
   * 
   * @return pool
  **/
  @ApiModelProperty(value = "")
  public String getPool() {
    return pool;
  }

  public void setPool(String pool) {
    this.pool = pool;
  }

  public ContainerConfigGroup sshAble(Boolean sshAble) {
    this.sshAble = sshAble;
    return this;
  }

   /**
   * If true, ssh access will be setup in container
   * @return sshAble
  **/
  @ApiModelProperty(value = "")
  public Boolean isSshAble() {
    return sshAble;
  }

  public void setSshAble(Boolean sshAble) {
    this.sshAble = sshAble;
  }


  /**
   * Value equality across all thirteen fields. The collections compare by content through their
   * own equals, so port lists match only with the same ports in the same order, while maps ignore
   * entry order. getClass excludes subclasses.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ContainerConfigGroup containerConfigGroup = (ContainerConfigGroup) o;
    return Objects.equals(this.image, containerConfigGroup.image)
        && Objects.equals(this.imageFile, containerConfigGroup.imageFile)
        && Objects.equals(this.mount, containerConfigGroup.mount)
        && Objects.equals(this.networkName, containerConfigGroup.networkName)
        && Objects.equals(this.networkSubnet, containerConfigGroup.networkSubnet)
        && Objects.equals(this.overlayNetwork, containerConfigGroup.overlayNetwork)
        && Objects.equals(this.publicPorts, containerConfigGroup.publicPorts)
        && Objects.equals(this.rootUser, containerConfigGroup.rootUser)
        && Objects.equals(this.rootUserPassword, containerConfigGroup.rootUserPassword)
        && Objects.equals(this.authenticateSudo, containerConfigGroup.authenticateSudo)
        && Objects.equals(this.type, containerConfigGroup.type)
        && Objects.equals(this.pool, containerConfigGroup.pool)
        && Objects.equals(this.sshAble, containerConfigGroup.sshAble);
  }

  /**
   * Uses the same fields as equals so equal instances hash alike. Because mount and publicPorts
   * are shared live references, mutating them after this object becomes a hash key changes its
   * hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        image,
        imageFile,
        mount,
        networkName,
        networkSubnet,
        overlayNetwork,
        publicPorts,
        rootUser,
        rootUserPassword,
        authenticateSudo,
        type,
        pool,
        sshAble);
  }


  /**
   * One labelled line per field. Nested values such as the mount map print via their own toString
   * and are indented by toIndentedString.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ContainerConfigGroup {\n");

    sb.append("    image: ").append(toIndentedString(image)).append("\n");
    sb.append("    imageFile: ").append(toIndentedString(imageFile)).append("\n");
    sb.append("    mount: ").append(toIndentedString(mount)).append("\n");
    sb.append("    networkName: ").append(toIndentedString(networkName)).append("\n");
    sb.append("    networkSubnet: ").append(toIndentedString(networkSubnet)).append("\n");
    sb.append("    overlayNetwork: ").append(toIndentedString(overlayNetwork)).append("\n");
    sb.append("    publicPorts: ").append(toIndentedString(publicPorts)).append("\n");
    sb.append("    rootUser: ").append(toIndentedString(rootUser)).append("\n");
    sb.append("    rootUserPassword: ").append(toIndentedString(rootUserPassword)).append("\n");
    sb.append("    authenticateSudo: ").append(toIndentedString(authenticateSudo)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    pool: ").append(toIndentedString(pool)).append("\n");
    sb.append("    sshAble: ").append(toIndentedString(sshAble)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints null as the word null instead of calling toString on it.
    if (o == null) {
      return "null";
    }
    // Example: a value printing as x, newline, y becomes x, newline, four spaces, y, so
    // continuation lines align four spaces in under the field label.
    return o.toString().replace("\n", "\n    ");
  }
}
