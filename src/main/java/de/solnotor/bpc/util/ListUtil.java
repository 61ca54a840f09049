/*
 * Static list helpers that always return a new ArrayList, so callers may add to or remove from the
 * result without touching the input list or the varargs array.
 */
package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for lists.
 */
public class ListUtil {

    private ListUtil() {
    }

    /**
     * A new mutable list of the given elements.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        // Arrays.asList is fixed-size and writes through to the array, so copying it into an
        // ArrayList makes the result resizable and independent.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * A reversed copy of the list (an empty list for null); the given list is not changed.
     */
    public static <T> List<T> reversed(List<T> list) {
        List<T> result = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
        Collections.reverse(result);
        return result;
    }

}
