/*
 * Jackson module that registers a custom deserializer for InfrastructurePool. The deserializer
 * reads a pool object as a tree and takes eight optional string fields. It builds the provider
 * configuration map either from an explicit "providerConfiguration" field or from the pool node
 * itself.
 */
package com.aerospike.cirya.infrastructure;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.strandls.alchemy.inject.AlchemyModule;
import com.strandls.alchemy.inject.json.AlchemyJsonModule;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

@AlchemyJsonModule(AlchemyModule.Environment.All)
public class InfrastructureConfigJsonModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	@Override
	public void setupModule(SetupContext context) {

		addDeserializer(InfrastructurePool.class, new InfrastructurePoolDeserializer());

		// The deserializer must be added before super.setupModule, which registers this module's
		// deserializers with the context; one added afterwards would not be used.
		super.setupModule(context);
	}

	private static class InfrastructurePoolDeserializer extends JsonDeserializer<InfrastructurePool> {

		@Override
		public InfrastructurePool deserialize(JsonParser p, DeserializationContext context) throws IOException {

			// The parser's codec must be an ObjectMapper, or this cast fails.
			ObjectMapper mapper = (ObjectMapper) p.getCodec();
			ObjectNode poolNode = mapper.readTree(p);

			final String provider = readStringField(poolNode, "provider");
			final String endpoint = readStringField(poolNode, "endpoint");
			final String identity = readStringField(poolNode, "identity");
			final String credential = readStringField(poolNode, "credential");
			final String image = readStringField(poolNode, "image");
			final String locationId = readStringField(poolNode, "locationId");
			final String hardwareProfile = readStringField(poolNode, "hardwareProfile");
			final String network = readStringField(poolNode, "network");
			Map<String, Object> providerConfiguration = Collections.emptyMap();

			// Without a "providerConfiguration" field, the whole pool node becomes the provider
			// configuration, including provider and the other fields read above, but not the
			// credential, which toString must not print.
			if (poolNode.has("providerConfiguration")) {
				// An explicit providerConfiguration is converted as it stands, and the top-level
				// pool fields stay out of it.
				providerConfiguration = mapper.convertValue(poolNode.get("providerConfiguration"), Map.class);
			} else {
				providerConfiguration = mapper.convertValue(poolNode, Map.class);
				providerConfiguration.remove("credential");
			}

			return new InfrastructurePool(provider, endpoint, identity, credential, image, locationId,
					hardwareProfile, network, providerConfiguration);
		}

		/**
		 * A missing field gives null, and a present one gives its text form, so a number 5 reads
		 * as "5".
		 */
		private String readStringField(ObjectNode node, String fieldName) {
			if (node.has(fieldName)) {
				return node.get(fieldName).asText();
			}
			return null;
		}
	}

}
