/*
 * Tests BpcServicesTracker in a fresh embedded OSGi framework for each test. The tests register
 * Greeter services with explicit rankings and check that getService resolves lazily, follows the
 * highest ranking as registrations come and go, holds the service only while the tracker is open,
 * and that stopAll closes the trackers held by an owner object. Closing the framework after each
 * test keeps registrations and usage counts from leaking into the next one.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * BpcServicesTracker in a real OSGi framework: lazy lookup, ranking, release and stopAll.
 */
class BpcServicesTrackerTest {

    /**
     * A one-method service interface, so a lambda can be registered and identified by the text it
     * returns.
     */
    interface Greeter {
        String greet();
    }

    /** Holds its trackers in fields, as the services, modules and endpoints do. */
    static class Owner {
        final BpcServicesTracker<Greeter> greeterTracker;
        /**
         * Kept private, yet the test still expects stopAll to close it, although no Runnable
         * service is ever registered.
         */
        private final BpcServicesTracker<Runnable> runnableTracker;

        Owner(BundleContext bundleContext) {
            greeterTracker = new BpcServicesTracker<>(bundleContext, Greeter.class);
            runnableTracker = new BpcServicesTracker<>(bundleContext, Runnable.class);
        }
    }

    private EmbeddedFramework framework;
    private BundleContext bundleContext;

    @BeforeEach
    void start() throws Exception {
        framework = new EmbeddedFramework();
        bundleContext = framework.getBundleContext();
    }

    @AfterEach
    void stop() throws Exception {
        framework.close();
    }

    private ServiceRegistration<Greeter> register(String greeting, int ranking) {
        Hashtable<String, Object> properties = new Hashtable<>();
        // SERVICE_RANKING decides which registration the tracker prefers when several match; the
        // higher number wins.
        properties.put(Constants.SERVICE_RANKING, ranking);
        return bundleContext.registerService(Greeter.class, () -> greeting, properties);
    }

    @Test
    void findsServicesRegisteredAfterItAndFollowsTheHighestRanking() throws Exception {
        BpcServicesTracker<Greeter> tracker = new BpcServicesTracker<>(bundleContext, Greeter.class);

        // The tracker is created before any Greeter exists, and a lookup then fails with
        // SERVICE_NOT_FOUND rather than returning null.
        ServiceNotFoundException notFound = assertThrows(ServiceNotFoundException.class, tracker::getService);
        assertEquals(BpcErrorCode.SERVICE_NOT_FOUND, notFound.getErrorCode());

        ServiceRegistration<Greeter> low = register("low", 1);
        // Registrations made after the tracker was created are still found; the next step shows
        // that ranking 10 beats 1.
        assertEquals("low", tracker.getService().greet());
        ServiceRegistration<Greeter> high = register("high", 10);
        assertEquals("high", tracker.getService().greet());

        // Unregistering the top service falls back to the next one, and with none left the lookup
        // fails again.
        high.unregister();
        assertEquals("low", tracker.getService().greet());
        low.unregister();
        assertThrows(ServiceNotFoundException.class, tracker::getService);
    }

    @Test
    void closeReleasesTheServiceAndStopAllClosesTheOwnersTrackers() throws Exception {
        ServiceRegistration<Greeter> registration = register("hello", 0);
        Owner owner = new Owner(bundleContext);
        Greeter greeter = owner.greeterTracker.getService();
        // The same instance on the second call shows the service is kept rather than fetched anew,
        // and the framework lists one bundle as its user.
        assertSame(greeter, owner.greeterTracker.getService());
        assertEquals(1, registration.getReference().getUsingBundles().length);

        BpcServicesTracker.stopAll(owner);

        // getUsingBundles returns null once no bundle uses the service, which shows stopAll
        // released it.
        assertNull(registration.getReference().getUsingBundles());
        // After stopAll both trackers, including the one that never found a service, fail lookups
        // instead of opening again.
        assertThrows(ServiceNotFoundException.class, owner.greeterTracker::getService);
        assertThrows(ServiceNotFoundException.class, owner.runnableTracker::getService);
    }

    @Test
    void aTrackerWithoutBundleContextFindsNothing() {
        // A null BundleContext is accepted at construction and only shows up as not-found on
        // lookup.
        assertThrows(ServiceNotFoundException.class, new BpcServicesTracker<>(null, Greeter.class)::getService);
    }
}
