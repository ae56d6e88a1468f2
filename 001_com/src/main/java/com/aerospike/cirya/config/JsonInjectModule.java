/*
 * Guice bindings that build two singleton Jackson mappers, a plain JSON one and a YAML one bound
 * under YAML_OBJECT_MAPPER. Both are loaded with the same module collection. That collection is
 * itself a named singleton, found by the Alchemy lister under the com.aerospike package.
 */
package com.aerospike.cirya.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.strandls.alchemy.inject.AlchemyModule;
import com.strandls.alchemy.inject.json.AlchemyJsonModuleLister;

import java.util.Collection;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AlchemyModule(AlchemyModule.Environment.All)
public class JsonInjectModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(JsonInjectModule.class);

    public static final String YAML_OBJECT_MAPPER = "com.aerospike.cirya.config.JsonInjectModule.yamlObjectMapper";
    /**
     * Private binding name that passes the scanned module list from getJsonModules into both
     * mapper providers.
     */
    private static final String JSON_MODULES = "com.aerospike.cirya.config.JsonInjectModule.jsonModules";

    @Override
    protected void configure() {

    }

    @Provides
    @Singleton
    @Named(JSON_MODULES)
    public Collection<Module> getJsonModules(final AlchemyJsonModuleLister moduleLister) {
        return moduleLister.getModules(AlchemyModule.Environment.All, "com.aerospike");
    }

    @Provides
    @Singleton
    public ObjectMapper getObjectMapper(@Named(JSON_MODULES) final Collection<Module> modules) {

        ObjectMapper mapper = new ObjectMapper();
        // Turning off AUTO_CLOSE_TARGET keeps the mapper from closing the stream or writer it
        // writes to, leaving that to the caller.
        mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        for (Module module : modules) {
            mapper.registerModule(module);
            log.debug("For mapper {}, register module {}", mapper, module);
        }

        return mapper;
    }

    @Named(YAML_OBJECT_MAPPER)
    @Provides
    @Singleton
    public ObjectMapper getYamlObjectMapper(@Named(JSON_MODULES) final Collection<Module> modules) {

        // Same setup as the JSON mapper, but backed by a YAMLFactory, so YAML input maps to the
        // same types with the same custom deserializers.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        for (Module module : modules) {
            mapper.registerModule(module);
            log.debug("For mapper {}, register module {}", mapper, module);
        }

        return mapper;
    }

}
