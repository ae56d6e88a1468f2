/*
 * Records, for one node, a list of ClockSkewFaultState entries and a single integer skew, bound to
 * the JSON keys faultsState and currentSkew. Both fields start null; the list can be replaced
 * whole, set through the setter, or grown item by item, and equals, hashCode and toString all read
 * both fields.
 */
package com.aerospike.cirya.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NodeSkewInfo {
  @JsonProperty("faultsState")
  private List<ClockSkewFaultState> faultsState = null;

  /**
   * currentSkew is a boxed Integer so it can stay null when the JSON omits it, and unboxing a null
   * result of getCurrentSkew into an int would throw.
   */
  @JsonProperty("currentSkew")
  private Integer currentSkew = null;

  public NodeSkewInfo faultsState(List<ClockSkewFaultState> faultsState) {
    this.faultsState = faultsState;
    return this;
  }

  /**
   * Allocates an ArrayList on the first call while faultsState is null, then appends; items keep
   * their insertion order, duplicates are kept, and a list passed in earlier through faultsState
   * or setFaultsState is appended to directly.
   */
  public NodeSkewInfo addFaultsStateItem(ClockSkewFaultState faultsStateItem) {
    if (this.faultsState == null) {
      this.faultsState = new ArrayList<ClockSkewFaultState>();
    }
    this.faultsState.add(faultsStateItem);
    return this;
  }

  /**
   * Get faultsState
   * @return faultsState
  **/
  @ApiModelProperty(value = "")
  public List<ClockSkewFaultState> getFaultsState() {
    return faultsState;
  }

  public void setFaultsState(List<ClockSkewFaultState> faultsState) {
    this.faultsState = faultsState;
  }

  public NodeSkewInfo currentSkew(Integer currentSkew) {
    this.currentSkew = currentSkew;
    return this;
  }

  /**
   * Get currentSkew
   * @return currentSkew
  **/
  @ApiModelProperty(value = "")
  public Integer getCurrentSkew() {
    return currentSkew;
  }

  public void setCurrentSkew(Integer currentSkew) {
    this.currentSkew = currentSkew;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NodeSkewInfo nodeSkewInfo = (NodeSkewInfo) o;
    // List equality depends on order, so the same fault states in a different order make two
    // instances unequal.
    return Objects.equals(this.faultsState, nodeSkewInfo.faultsState) &&
        Objects.equals(this.currentSkew, nodeSkewInfo.currentSkew);
  }

  @Override
  public int hashCode() {
    return Objects.hash(faultsState, currentSkew);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class NodeSkewInfo {\n");
    
    sb.append("    faultsState: ").append(toIndentedString(faultsState)).append("\n");
    sb.append("    currentSkew: ").append(toIndentedString(currentSkew)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
