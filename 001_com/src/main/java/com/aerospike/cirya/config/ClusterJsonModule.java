/*
 * Jackson module that registers a deserializer for GenericClusterConfig which picks the concrete
 * class from the "type" field. An absent type, or "aerospike" in any letter case, gives
 * AerospikeClusterConfig; any other value gives GenericClusterConfig. The node is read with the
 * parser's own codec, then converted with a separate plain ObjectMapper.
 */
package com.aerospike.cirya.config;

import com.aerospike.cirya.aerospike.AerospikeClusterConfig;
import com.aerospike.cirya.generic.GenericClusterConfig;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.strandls.alchemy.inject.AlchemyModule;
import com.strandls.alchemy.inject.json.AlchemyJsonModule;

import java.io.IOException;

@AlchemyJsonModule(AlchemyModule.Environment.All)
public class ClusterJsonModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    private static class ClusterConfigDeserializer extends JsonDeserializer<GenericClusterConfig> {

        /**
         * A plain mapper with nothing registered from this module, so converting to
         * GenericClusterConfig does not re-enter this deserializer.
         */
        private final ObjectMapper interMapper = new ObjectMapper();

        @Override
        public GenericClusterConfig deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            ObjectMapper mapper = (ObjectMapper) p.getCodec();
            ObjectNode configNode = mapper.readTree(p);

            Class<? extends GenericClusterConfig> clazz = AerospikeClusterConfig.class;
            JsonNode type = configNode.get("type");
            if (type != null) {
                // toString gives the JSON text, so a string value keeps its quotes, hence the
                // quoted case label. type: Aerospike becomes "\"aerospike\"" and stays Aerospike.
                // A number such as 5 becomes "5" and selects the generic class.
                switch (type.toString().toLowerCase()) {
                    case "\"aerospike\"":
                        break;
                    default:
                        clazz = GenericClusterConfig.class;
                }

            }
            return interMapper.treeToValue(configNode, clazz);
        }

    }

    @Override
    public void setupModule(Module.SetupContext context) {
        // Registered before super.setupModule so the deserializer is included when the module is
        // installed.
        addDeserializer(GenericClusterConfig.class, new ClusterConfigDeserializer());
        super.setupModule(context);
    }

}
