/*
 * Wraps one OSGi service type and pairs each get on the bundle context with an unget. State is one
 * cached reference and service object, guarded by the object's monitor. stopAll finds trackers in
 * an owner's fields by reflection and closes each one, so a service can release all its lookups on
 * shutdown.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Gives access to one OSGi service. The service is looked up lazily on each {@link #getService()}
 * call (highest-ranked reference), so the tracker can be created before the service exists. The
 * service object taken is kept while its reference stays the highest-ranked one and is released by
 * {@link #close()}. After close every getService call throws ServiceNotFoundException.
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(BpcServicesTracker.class);

    private final BundleContext bundleContext;
    private final Class<T> serviceClass;

    /**
     * Together with service, this is either both null or the pair last obtained from the bundle
     * context.
     */
    private ServiceReference<T> serviceReference;
    private T service;
    /**
     * Once set it is never cleared, so a closed tracker stays closed.
     */
    private boolean closed;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceClass) {
        this.bundleContext = bundleContext;
        this.serviceClass = serviceClass;
    }

    /**
     * @return the service of the highest-ranked reference registered now
     * @throws ServiceNotFoundException when no such service is registered, the bundle context is
     *         missing or no longer valid, or the tracker was closed
     */
    public synchronized T getService() throws ServiceNotFoundException {
        // A tracker built with a null context, or one already closed, fails at once without
        // touching OSGi.
        if (closed || bundleContext == null) {
            throw new ServiceNotFoundException(serviceClass.getName());
        }

        try {
            // The bundle context returns the best-ranked reference; if the ranking changes, the
            // next call switches to the new one.
            ServiceReference<T> currentReference = bundleContext.getServiceReference(serviceClass);
            if (currentReference == null) {
                // The service disappeared, so the cached object is released and the later lookup
                // starts fresh.
                releaseService();
                throw new ServiceNotFoundException(serviceClass.getName());
            }

            // The cached object is reused only while the reference is unchanged; otherwise the old
            // one is released before the new one is taken, so at most one service is held at a
            // time.
            if (service == null || !currentReference.equals(serviceReference)) {
                releaseService();
                T currentService = bundleContext.getService(currentReference);
                // getService can return null when the service was unregistered right after the
                // lookup; the fields are already cleared then.
                if (currentService == null) {
                    throw new ServiceNotFoundException(serviceClass.getName());
                }
                serviceReference = currentReference;
                service = currentService;
            }
            return service;
        } catch (IllegalStateException ex) {
            // the bundle context is no longer valid (bundle stopped)
            serviceReference = null;
            // The fields are cleared without ungetService, because the invalid context cannot be
            // used for it anymore.
            service = null;
            throw new ServiceNotFoundException(serviceClass.getName());
        }
    }

    /**
     * Balances the earlier bundleContext.getService call; skipping it would keep the use count of
     * the old service raised.
     */
    private void releaseService() {
        if (serviceReference != null) {
            try {
                bundleContext.ungetService(serviceReference);
            } catch (IllegalStateException ex) {
                LOGGER.debug("Could not release the service {}: the bundle context is no longer valid", serviceClass.getName());
            }
        }
        serviceReference = null;
        service = null;
    }

    /**
     * Releases the service taken by this tracker; later getService calls fail.
     */
    @Override
    public synchronized void close() {
        // Setting the flag first means a getService call waiting on the monitor fails once close
        // returns.
        closed = true;
        releaseService();
    }

    /**
     * Closes every tracker held in a non-static field of the owner, including the fields declared
     * by its superclasses (JDK classes excluded). A null owner is ignored.
     */
    public static void stopAll(Object owner) {
        if (owner == null) {
            return;
        }

        // Walks up the class chain and stops at the first class whose name starts with "java.", so
        // java.lang.Object and other JDK superclasses are not scanned.
        for (Class<?> clazz = owner.getClass(); clazz != null && !clazz.getName().startsWith("java."); clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Only fields whose declared type is BpcServicesTracker or one of its supertypes,
                // such as Object or AutoCloseable, are considered; the instanceof check below then
                // closes only values that really are trackers.
                if (Modifier.isStatic(field.getModifiers()) || !field.getType().isAssignableFrom(BpcServicesTracker.class)) {
                    continue;
                }
                try {
                    // Needed because tracker fields are usually private; a refusal is a
                    // RuntimeException and is logged below.
                    field.setAccessible(true);
                    if (field.get(owner) instanceof BpcServicesTracker<?> tracker) {
                        tracker.close();
                    }
                } catch (RuntimeException | IllegalAccessException ex) {
                    LOGGER.warn("Could not close the tracker in the field '{}' of {}", field.getName(), clazz.getName(), ex);
                }
            }
        }
    }

}
