/*
 * Renders XDR seed lines from the client ports of the nodes in a named cluster. It holds no
 * per-call state, so one instance per injector serves every template.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.aerospike.AerospikeService;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.docker.domain.Port;

/**
 * Generates aerospike.conf contents for "xdr" stanza.
 */
@Singleton
public class XdrConfigHelper {

  private static final String SEEDS_TEMPLATE = "/conf/xdr-seeds.conf.ftl";

  private final AerospikeService aerospikeService;
  private final TemplateProcessor templateProcessor;

  public String seeds(String dcClusterId) throws Exception {
    // Integer.MAX_VALUE passes no tighter seed limit to the template.
    return seeds(dcClusterId, Integer.MAX_VALUE);
  }

  public String seeds(String dcClusterId, int numSeeds) throws Exception {
    try {
      // Resolves the nodes of the given cluster, not of the one being configured, then their
      // client ports; any lookup or rendering failure returns a comment line naming that cluster.
      List<Port> clientPorts = aerospikeService.getClientPorts(aerospikeService.getAerospikeContainers(dcClusterId));
      return templateProcessor
          .processTemplate(SEEDS_TEMPLATE, ImmutableMap.of("clientPorts", clientPorts, "numSeeds", numSeeds));
    } catch (Exception e) {
      return "# Failed looking up nodes in the cluster " + dcClusterId + ".";
    }
  }

  @Inject
  public XdrConfigHelper(
      AerospikeService aerospikeService,
      TemplateProcessor templateProcessor
  ) {
    this.aerospikeService = aerospikeService;
    this.templateProcessor = templateProcessor;
  }
}
