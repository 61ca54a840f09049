/*
 * Builds a new mutable HashSet from varargs, so duplicates collapse and element order is not kept:
 * setOf("a", "a") gives one element.
 */
package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for sets.
 */
public class SetUtil {

    private SetUtil() {
    }

    /**
     * A new mutable set of the given elements (null elements are allowed).
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }

}
