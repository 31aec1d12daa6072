/*
 * Gathers one object for each Guice binding registered for a given type by calling each binding's
 * provider. The results are collected into a set, so equal instances merge into one.
 */
package com.renrilin.utils;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.Set;
import java.util.stream.Collectors;

public class GuiceUtils {

    public static <B> Set<B> getAllInstances(Injector injector, Class<B> clz) {
            return injector.findBindingsByType(TypeLiteral.get(clz)).stream()
                    .map(GuiceUtils::resolveBinding)
                    .collect(Collectors.toSet());
    }

    private static <T> T resolveBinding(Binding<T> binding) {
        assert binding != null;
        // Each call goes through the provider, so a scoped binding yields its scoped instance and
        // an unscoped one builds a new object.
        return binding.getProvider().get();
    }
}
