/*
 * Stand-in for com.strandls.alchemy:alchemy-inject (not served by any registry): marks a Guice module
 * that AlchemyModuleLister picks up for an environment.
 */
package com.strandls.alchemy.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AlchemyModule {

    Environment value();

    /** All marks a module wanted in every environment. */
    enum Environment {
        All, Prod, Test;

        public boolean accepts(Environment moduleEnvironment) {
            return moduleEnvironment == All || this == All || moduleEnvironment == this;
        }
    }
}
