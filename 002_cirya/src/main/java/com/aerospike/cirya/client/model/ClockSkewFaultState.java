/*
 * A data holder for a clock-skew fault's state, exchanged as JSON through Jackson's field
 * annotations. Each of the six values is a nullable boxed number, so "absent" and zero stay
 * distinct. Values are set either through chained builder-style methods that return this or
 * through plain setters. equals, hashCode and toString all cover the same six fields, so any field
 * added later must be added to all three.
 */
package com.aerospike.cirya.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Fault state
 */
public class ClockSkewFaultState {
  /**
   * Jackson binds this private field directly to the JSON key named in the annotation, whether or
   * not a getter exists. Null means the key was absent or never set.
   */
  @JsonProperty("appliedSkewSeconds")
  private Integer appliedSkewSeconds = null;

  /**
   * No check ties this to startTimeNanos; any value, including one below the start, is stored as
   * given.
   */
  @JsonProperty("endTimeNanos")
  private Long endTimeNanos = null;

  @JsonProperty("skewInterval")
  private Integer skewInterval = null;

  @JsonProperty("skewSeconds")
  private Integer skewSeconds = null;

  @JsonProperty("startTimeNanos")
  private Long startTimeNanos = null;

  @JsonProperty("startTime")
  private Long startTime = null;

  /**
   * Builder-style setter: it returns this so calls chain, e.g. new
   * ClockSkewFaultState().skewSeconds(5).skewInterval(10) sets both fields in one expression.
   */
  public ClockSkewFaultState appliedSkewSeconds(Integer appliedSkewSeconds) {
    this.appliedSkewSeconds = appliedSkewSeconds;
    return this;
  }

   /**
   * Get appliedSkewSeconds
   * @return appliedSkewSeconds
  **/
  @ApiModelProperty(value = "")
  public Integer getAppliedSkewSeconds() {
    return appliedSkewSeconds;
  }

  public void setAppliedSkewSeconds(Integer appliedSkewSeconds) {
    this.appliedSkewSeconds = appliedSkewSeconds;
  }

  public ClockSkewFaultState endTimeNanos(Long endTimeNanos) {
    this.endTimeNanos = endTimeNanos;
    return this;
  }

   /**
   * Get endTimeNanos
   * @return endTimeNanos
  **/
  @ApiModelProperty(value = "")
  public Long getEndTimeNanos() {
    return endTimeNanos;
  }

  public void setEndTimeNanos(Long endTimeNanos) {
    this.endTimeNanos = endTimeNanos;
  }

  public ClockSkewFaultState skewInterval(Integer skewInterval) {
    this.skewInterval = skewInterval;
    return this;
  }

   /**
   * Get skewInterval
   * @return skewInterval
  **/
  @ApiModelProperty(value = "")
  public Integer getSkewInterval() {
    return skewInterval;
  }

  public void setSkewInterval(Integer skewInterval) {
    this.skewInterval = skewInterval;
  }

  public ClockSkewFaultState skewSeconds(Integer skewSeconds) {
    this.skewSeconds = skewSeconds;
    return this;
  }

   /**
   * Get skewSeconds
   * @return skewSeconds
  **/
  @ApiModelProperty(value = "")
  public Integer getSkewSeconds() {
    return skewSeconds;
  }

  public void setSkewSeconds(Integer skewSeconds) {
    this.skewSeconds = skewSeconds;
  }

  public ClockSkewFaultState startTimeNanos(Long startTimeNanos) {
    this.startTimeNanos = startTimeNanos;
    return this;
  }

   /**
   * Get startTimeNanos
   * @return startTimeNanos
  **/
  @ApiModelProperty(value = "")
  public Long getStartTimeNanos() {
    return startTimeNanos;
  }

  public void setStartTimeNanos(Long startTimeNanos) {
    this.startTimeNanos = startTimeNanos;
  }

  public ClockSkewFaultState startTime(Long startTime) {
    this.startTime = startTime;
    return this;
  }

   /**
   * Get startTime
   * @return startTime
  **/
  @ApiModelProperty(value = "")
  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }


  /**
   * Value equality over all six fields. The getClass test, rather than instanceof, means an
   * instance of a subclass never equals an instance of this class. Objects.equals treats two nulls
   * as equal, so two fresh instances are equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClockSkewFaultState clockSkewFaultState = (ClockSkewFaultState) o;
    return Objects.equals(this.appliedSkewSeconds, clockSkewFaultState.appliedSkewSeconds) &&
        Objects.equals(this.endTimeNanos, clockSkewFaultState.endTimeNanos) &&
        Objects.equals(this.skewInterval, clockSkewFaultState.skewInterval) &&
        Objects.equals(this.skewSeconds, clockSkewFaultState.skewSeconds) &&
        Objects.equals(this.startTimeNanos, clockSkewFaultState.startTimeNanos) &&
        Objects.equals(this.startTime, clockSkewFaultState.startTime);
  }

  /**
   * Hashes the same six fields that equals compares, in the same order, so equal objects always
   * share a hash. Changing a field after the object is stored in a HashSet changes its hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(appliedSkewSeconds, endTimeNanos, skewInterval, skewSeconds, startTimeNanos, startTime);
  }


  /**
   * Renders one labelled line per field, with unset fields printed as the text null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ClockSkewFaultState {\n");
    
    sb.append("    appliedSkewSeconds: ").append(toIndentedString(appliedSkewSeconds)).append("\n");
    sb.append("    endTimeNanos: ").append(toIndentedString(endTimeNanos)).append("\n");
    sb.append("    skewInterval: ").append(toIndentedString(skewInterval)).append("\n");
    sb.append("    skewSeconds: ").append(toIndentedString(skewSeconds)).append("\n");
    sb.append("    startTimeNanos: ").append(toIndentedString(startTimeNanos)).append("\n");
    sb.append("    startTime: ").append(toIndentedString(startTime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Guards against calling toString on an unset field, which would throw.
    if (o == null) {
      return "null";
    }
    // Example: a nested value whose text is a, newline, b comes back as a, newline, four spaces,
    // b. Its later lines therefore sit indented under the field label instead of at the left
    // margin.
    return o.toString().replace("\n", "\n    ");
  }

}
