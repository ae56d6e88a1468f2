package com.aerospike.cirya.io.inject;

import com.aerospike.cirya.io.FilePathResolver;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.strandls.alchemy.inject.AlchemyModule;

import java.io.File;

import javax.inject.Named;

@AlchemyModule(AlchemyModule.Environment.All)
public class IOModule extends AbstractModule {

    @Override
    protected void configure() {
        // 5000 ms for the named jclouds connection timeout setting.
        bind(Integer.class).annotatedWith(Names.named("jclouds.connection-timeout")).toInstance(5000);
    }

    @Provides
    @Named(FilePathResolver.TEMPLATE_PROCESSOR_CWD)
    public String getWorkingDirectory(
            @Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath) {
        // Templates resolve relative to the config file's directory. Making the path absolute
        // first gives a bare name like "cirya.yml" a parent.
        return new File(configFilePath).getAbsoluteFile().getParentFile().getAbsolutePath();
    }
}
