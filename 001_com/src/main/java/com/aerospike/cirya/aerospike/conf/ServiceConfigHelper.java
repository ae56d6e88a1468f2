/*
 * Builds the service access lines of a node's server config, choosing between an explicit client
 * port and a virtual-access flag by server version. A provider sets the node and its version
 * before a template calls access. compareVersions is a standalone numeric version comparison.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.aerospike.AerospikeService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.docker.domain.Port;

public class ServiceConfigHelper {

  private static final String SERVICE_ACCESS_TEMPLATE = "/conf/service-access.conf.ftl";
  private static final String ACCESS_ADDRESS_VERSION = "3.11";

  private final TemplateProcessor templateProcessor;
  private final AerospikeService aerospikeService;
  private NodeMetadata container;
  private String asdVersion;

  /**
   * Compares dotted numeric versions part by part, dropping everything from the first hyphen and
   * treating missing parts as zero: "3.9" vs "3.11" gives -1, "3.11.1-rc2" vs "3.11" gives 1,
   * "3.11.0" vs "3.11" gives 0. A null second version counts as older, and a non-numeric part
   * throws NumberFormatException.
   */
  public static int compareVersions(final String v1, final String v2) {
    if (v2 == null) {
      return 1;
    }
    final String[] v1Parts = v1.replaceAll("-.*", "").split("\\.");
    final String[] thatParts = v2.replaceAll("-.*", "").split("\\.");
    int length = Math.max(v1Parts.length, thatParts.length);
    for (int i = 0; i < length; i++) {
      int v1Part = i < v1Parts.length ?
          Integer.parseInt(v1Parts[i]) : 0;
      int thatPart = i < thatParts.length ?
          Integer.parseInt(thatParts[i]) : 0;
      if (v1Part < thatPart) {
        return -1;
      }
      if (v1Part > thatPart) {
        return 1;
      }
    }
    return 0;
  }

  public String access() throws Exception {
    try {
      // Uses only the first client port reported for this node; its IP becomes the access address.
      Port port = aerospikeService.getClientPorts(ImmutableSet.of(container)).iterator().next();
      ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
      builder.put("clientAccessAddress", port.ip());
      // From version 3.11 on the public port is written out; older versions such as "3.10.1" get
      // the virtual flag instead.
      if (ServiceConfigHelper.compareVersions(asdVersion, ACCESS_ADDRESS_VERSION) >= 0) {
        builder.put("clientAccessPort", port.publicPort());
      } else {
        builder.put("useVirtual", true);
      }
      return templateProcessor.processTemplate(SERVICE_ACCESS_TEMPLATE, builder.build());
    } catch (Exception e) {
      return "# Failed generating mesh seeds in the cluster ";
    }
  }

  void setContainer(NodeMetadata container) {
    this.container = container;
  }

  void setAsdVersion(String asdVersion) {
    this.asdVersion = asdVersion;
  }

  @Inject
  public ServiceConfigHelper(TemplateProcessor templateProcessor,
                             AerospikeService aerospikeService) {
    this.templateProcessor = templateProcessor;
    this.aerospikeService = aerospikeService;
  }
}
