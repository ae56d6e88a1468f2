/*
 * Registers a Jackson module, found through Alchemy's JSON module scanning, that reads the
 * container group type from configuration. Text equal to raw in any letter case yields RAW, and
 * every other text yields CONTAINER.
 */
package com.aerospike.cirya.config;

import com.aerospike.cirya.container.ContainerConfigGroup;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.TextNode;
import com.strandls.alchemy.inject.AlchemyModule;
import com.strandls.alchemy.inject.json.AlchemyJsonModule;

import java.io.IOException;

@AlchemyJsonModule(AlchemyModule.Environment.All)
public class ContainerConfigJsonModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    @Override
    public void setupModule(Module.SetupContext context) {

        // The deserializer is added before super.setupModule so that the base module passes it to
        // the context along with its other registrations.
        addDeserializer(ContainerConfigGroup.ContainerGroupType.class, new ContainerGroupTypeDeserializer());
        super.setupModule(context);
    }

    private static class ContainerGroupTypeDeserializer
            extends JsonDeserializer<ContainerConfigGroup.ContainerGroupType> {

        @Override
        public ContainerConfigGroup.ContainerGroupType deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {

            ObjectMapper mapper = (ObjectMapper) p.getCodec();
            // The codec must be an ObjectMapper and the value a JSON string, because any other
            // node type fails this cast.
            TextNode typeNode = (TextNode) mapper.readTree(p);

            // toString() keeps the JSON quotes around the text value
            String type = typeNode.toString();
            // Example: "Raw" gives the quoted text, which lowercases to a match and returns RAW,
            // while "docker" falls through to CONTAINER.
            if (type != null && type.toLowerCase().equals("\"raw\"")) {
                return ContainerConfigGroup.ContainerGroupType.RAW;
            }

            return ContainerConfigGroup.ContainerGroupType.CONTAINER;
        }
    }

}
