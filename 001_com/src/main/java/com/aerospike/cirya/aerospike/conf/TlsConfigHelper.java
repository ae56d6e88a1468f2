/*
 * Renders the TLS parts of the server network config from the cluster's TLS settings: certificate
 * names, and the heartbeat, service and fabric endpoints. The cluster config must be set before a
 * template calls these methods, as TlsConfigProvider does. Any failure, including an unset config,
 * is caught and rendered as a comment line.
 */
package com.aerospike.cirya.aerospike.conf;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.aerospike.AerospikeTlsCertConfig;
import com.aerospike.cirya.aerospike.AerospikeTlsEndpoint;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

/**
 * Generates aerospike.conf contents for "network:tls" stanza.
 */
public class TlsConfigHelper {

  private static final String TLS_NETWORK_TEMPLATE = "/conf/tls-network.conf.ftl";
  /**
   * One endpoint template serves heartbeat, service and fabric, differing only in the data passed.
   */
  private static final String TLS_ENDPOINT_TEMPLATE = "/conf/tls-endpoints.conf.ftl";

  private final TemplateProcessor templateProcessor;
  /**
   * Cluster whose TLS settings every method reads; null until setClusterConfig is called.
   */
  private AerospikeClusterConfig clusterConfig;

  public String tlsNetwork() throws Exception {
    try {
      Map<String, AerospikeTlsCertConfig> tlsCerts = clusterConfig.getTls().getNames();
      return templateProcessor.processTemplate(TLS_NETWORK_TEMPLATE,
          ImmutableMap.of("tlsCerts", tlsCerts));
    } catch (Exception e) {
      return "# Failed generating mesh seeds in the cluster ";
    }
  }

  public String tlsHeartbeat() throws Exception {
   try {
      AerospikeTlsEndpoint tlsHb = clusterConfig.getTls().getHeartbeat();
      return templateProcessor.processTemplate(TLS_ENDPOINT_TEMPLATE,
          ImmutableMap.of("tlsEndpoints", tlsHb));
    } catch (Exception e) {
      return "# Failed generating hearbeat tls in the cluster ";
    }
  }

  /**
   * Unlike heartbeat and fabric, the service endpoint also gets the certificate names and the
   * legacy TLS flag.
   */
  public String tlsService(boolean legacyTls) throws Exception {
    try {
      AerospikeTlsEndpoint tlsService = clusterConfig.getTls().getService();
      Map<String, AerospikeTlsCertConfig> tlsCerts = clusterConfig.getTls().getNames();
      return templateProcessor.processTemplate(TLS_ENDPOINT_TEMPLATE,
          ImmutableMap.of("tlsEndpoints", tlsService, "legacyTls", legacyTls, "tlsCerts", tlsCerts));
    } catch (Exception e) {
      return "# Failed generating service tls in the cluster ";
    }
  }

  public String tlsFabric() throws Exception {
    try {
      AerospikeTlsEndpoint tlsFabric = clusterConfig.getTls().getFabric();
      return templateProcessor.processTemplate(TLS_ENDPOINT_TEMPLATE,
          ImmutableMap.of("tlsEndpoints", tlsFabric));
    } catch (Exception e) {
      return "# Failed generating fabric tls in the cluster ";
    }
  }

  @Inject
  public TlsConfigHelper(TemplateProcessor templateProcessor) {
    this.templateProcessor = templateProcessor;
  }

  void setClusterConfig(AerospikeClusterConfig clusterConfig) {
    this.clusterConfig = clusterConfig;
  }
}
