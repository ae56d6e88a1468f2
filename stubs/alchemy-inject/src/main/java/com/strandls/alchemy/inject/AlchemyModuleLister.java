/*
 * Stand-in for com.strandls.alchemy:alchemy-inject (not served by any registry): lists the Guice
 * modules annotated with AlchemyModule under a package.
 */
package com.strandls.alchemy.inject;

import com.google.inject.Module;

import java.util.Collection;

public class AlchemyModuleLister {

    public Collection<Module> getModules(AlchemyModule.Environment environment, String packageName) {
        return AnnotatedClassLister.instances(packageName, AlchemyModule.class, Module.class,
                a -> environment.accepts(a.value()));
    }
}
