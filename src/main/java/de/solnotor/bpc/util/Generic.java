/*
 * Returns the value itself unless it is null, in which case the given default is returned as it
 * is.
 */
package de.solnotor.bpc.util;

/**
 * Generic static helpers.
 */
public class Generic {

    private Generic() {
    }

    public static <T> T getValueOrDefault(T value, T defaultValue) {
        return (value != null) ? value : defaultValue;
    }

}
