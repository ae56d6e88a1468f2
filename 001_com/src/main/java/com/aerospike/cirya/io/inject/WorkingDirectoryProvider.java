/*
 * Guice module that provides one named string, the absolute path of the folder holding the
 * configured config file.
 */
package com.aerospike.cirya.io.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.strandls.alchemy.inject.AlchemyModule;

import java.io.File;

import javax.inject.Named;

@AlchemyModule(AlchemyModule.Environment.All)
public class WorkingDirectoryProvider extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Named("com.aerospike.cirya.io.TemplateProcessor.workingDir")
    public String getWorkingDirectory(@Named("com.aerospike.cirya.config.CiryaConfig.configFilePath") String configFilePath) {
        // The path is made absolute before taking its parent, so a bare name like cirya.yml still
        // has a parent; for example conf/a.yml run from /opt gives /opt/conf.
        return new File(configFilePath).getAbsoluteFile().getParentFile().getAbsolutePath();
    }
}
