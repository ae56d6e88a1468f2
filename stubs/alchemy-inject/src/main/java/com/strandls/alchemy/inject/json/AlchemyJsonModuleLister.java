/*
 * Stand-in for com.strandls.alchemy:alchemy-inject (not served by any registry): lists the Jackson
 * modules annotated with AlchemyJsonModule under a package.
 */
package com.strandls.alchemy.inject.json;

import com.fasterxml.jackson.databind.Module;
import com.strandls.alchemy.inject.AlchemyModule;
import com.strandls.alchemy.inject.AnnotatedClassLister;

import java.util.Collection;

public class AlchemyJsonModuleLister {

    public Collection<Module> getModules(AlchemyModule.Environment environment, String packageName) {
        return AnnotatedClassLister.instances(packageName, AlchemyJsonModule.class, Module.class,
                a -> environment.accepts(a.value()));
    }
}
