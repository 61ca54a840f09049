/*
 * set stores a bundle in a volatile static field, and getBundle returns it for classes of
 * de.solnotor.bpc. Other classes get no bundle, and so does every class while none is set.
 */
package de.solnotor.bpc.test;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Lets {@code FrameworkUtil.getBundle} find a bundle for the classes under test, which come from
 * the class path and not from a bundle: while a test has set one (e.g. the system bundle of its
 * {@link EmbeddedFramework}), the classes of de.solnotor.bpc belong to it; otherwise to none, as
 * without this helper. Registered through META-INF/services.
 */
public final class TestedBundle implements FrameworkUtilHelper {

    /**
     * Volatile, so framework threads see a bundle set by the test thread.
     */
    private static volatile Bundle bundle;

    /** The bundle the tested classes belong to; null for none. */
    public static void set(Bundle testedBundle) {
        bundle = testedBundle;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        // The trailing dot keeps classes outside that package tree out; Optional.ofNullable gives
        // empty while nothing is set.
        return classFromBundle.getName().startsWith("de.solnotor.bpc.") ? Optional.ofNullable(bundle) : Optional.empty();
    }
}
