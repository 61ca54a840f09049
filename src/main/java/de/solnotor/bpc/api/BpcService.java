/*
 * Lets callers reach a service's bundle context and shut the service down through a common type.
 */
package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;

/**
 * A BPC OSGi service: it knows the bundle context it was created with and can be shut down, which
 * releases its trackers and event handlers.
 */
public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();

}
