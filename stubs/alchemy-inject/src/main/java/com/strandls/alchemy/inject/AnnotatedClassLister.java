/*
 * Stand-in for com.strandls.alchemy:alchemy-inject (not served by any registry): finds the classes
 * under a package that carry an annotation and makes one instance of each.
 */
package com.strandls.alchemy.inject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.reflections.Reflections;

public final class AnnotatedClassLister {

    private AnnotatedClassLister() {
    }

    public static <A extends Annotation, T> List<T> instances(String packageName, Class<A> annotation,
                                                              Class<T> type, Predicate<A> wanted) {
        List<T> result = new ArrayList<>();
        new Reflections(packageName).getTypesAnnotatedWith(annotation, true).stream()
                .filter(type::isAssignableFrom)
                .filter(c -> wanted.test(c.getAnnotation(annotation)))
                .sorted(Comparator.comparing(Class::getName))
                .forEach(c -> {
                    try {
                        result.add(type.cast(c.getDeclaredConstructor().newInstance()));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create " + c.getName(), e);
                    }
                });
        return result;
    }
}
