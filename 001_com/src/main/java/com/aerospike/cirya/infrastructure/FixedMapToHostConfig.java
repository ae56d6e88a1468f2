/*
 * Turns the "instances" section of a provider config into FixedHostConfig objects keyed by
 * hostname. apply accepts either a list of instance maps, each naming its own hostname, or a map
 * from hostname to instance map, and it keeps input order. getFixedHostConfig reads each
 * instance's sudo flag, password, key file, private addresses and SSH port, taking camelCase or
 * hyphenated names for some keys, and loads the key file's text.
 */
package com.aerospike.cirya.infrastructure;

import com.aerospike.cirya.io.FilePathResolver;
import com.aerospike.cirya.jclouds.fixed.FixedHostConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

@Singleton
public class FixedMapToHostConfig implements Function<Map<String, Object>, Map<String, FixedHostConfig>> {

  private final FilePathResolver filePathResolver;

  @Inject
  public FixedMapToHostConfig(FilePathResolver filePathResolver) {
    this.filePathResolver = filePathResolver;
  }

  @Override
  public Map<String, FixedHostConfig> apply(Map<String, Object> providerConfig) {
    Object configObject = providerConfig.get("instances");
    Map<String, FixedHostConfig> configs = new LinkedHashMap<>();
    if (configObject instanceof List) {
      List<Map<String, Object>> instances = (List<Map<String, Object>>) configObject;
      for (Map<String, Object> instanceConfig : instances) {
        String hostname = ObjectUtils.toString(instanceConfig.get("hostname"));
        // A repeated hostname replaces the earlier entry but keeps its first position in the
        // LinkedHashMap.
        configs.put(hostname, getFixedHostConfig(hostname, instanceConfig));
      }
    } else if (configObject instanceof Map) {
      Map<String, Map<String, Object>> instances =
          (Map<String, Map<String, Object>>) configObject;
      for (Map.Entry<String, Map<String, Object>> entry : instances.entrySet()) {
        Map<String, Object> instanceConfig = entry.getValue();
        String hostname = entry.getKey();
        configs.put(hostname, getFixedHostConfig(hostname, instanceConfig));
      }
    } else {
      throw new RuntimeException("Instances must be a list or a map.");
    }
    return configs;
  }

  private FixedHostConfig getFixedHostConfig(String hostname, Map<String, Object> instanceConfig) {
    // The camelCase key wins over the hyphenated one, and with neither key sudo authentication
    // defaults to on. The value is compared as text, so Boolean true and the string "true" both
    // give true, while unrecognized text such as "maybe" gives false.
    Object authenticateSudo = instanceConfig.get("authenticateSudo");
    if (authenticateSudo == null) {
      authenticateSudo = instanceConfig.get("authenticate-sudo");
    }
    if (authenticateSudo == null) {
      authenticateSudo = "true";
    }
    String password = null;
    if (instanceConfig.containsKey("password")) {
      password = ObjectUtils.toString(instanceConfig.get("password"));
    }
    File privateKeyFile = null;
    if (instanceConfig.containsKey("privateKeyFile")
        || instanceConfig.containsKey("privateKey")) {
      // privateKeyFile takes precedence over privateKey; both name a path that is resolved here,
      // and the file's text is read below as the key itself.
      privateKeyFile = filePathResolver.resolve(ObjectUtils.toString(
          instanceConfig.containsKey("privateKeyFile") ? instanceConfig.get("privateKeyFile")
              : instanceConfig.get("privateKey")));
    }
    String privateAddressKey = "private-addresses";
    // Here the hyphenated key wins, the reverse of authenticateSudo.
    if (!instanceConfig.containsKey("private-addresses")) {
      privateAddressKey = "privateAddresses";
    }
    Set<String> privateAddresses = new LinkedHashSet<>();
    Object extractedPrivateAddress = instanceConfig.get(privateAddressKey);
    if (extractedPrivateAddress != null) {
      // A collection adds all its elements and any other value adds its text; the LinkedHashSet
      // drops repeats but keeps order, so [a, a, b] gives {a, b}.
      if (extractedPrivateAddress instanceof Collection) {
        privateAddresses.addAll((Collection<String>) extractedPrivateAddress);
      } else {
        privateAddresses.add(extractedPrivateAddress.toString());
      }
    }
    try {
      // The port is parsed from its text, so 2222 and "2222" both work, and it defaults to 22 when
      // absent.
      return new FixedHostConfig(hostname,
          instanceConfig.get("ssh-port") != null ? Integer.parseInt(ObjectUtils.toString(instanceConfig.get("ssh-port"))) : 22,
          ObjectUtils.toString(instanceConfig.get("user")), password,
          privateKeyFile != null
              ? FileUtils.readFileToString(privateKeyFile, Charset.defaultCharset())
              : null,
          privateKeyFile, BooleanUtils.toBoolean(authenticateSudo.toString()), privateAddresses);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
