/*
 * Stand-in for com.strandls.alchemy:alchemy-inject (not served by any registry): marks a Jackson
 * module that AlchemyJsonModuleLister picks up for an environment.
 */
package com.strandls.alchemy.inject.json;

import com.strandls.alchemy.inject.AlchemyModule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AlchemyJsonModule {

    AlchemyModule.Environment value();
}
