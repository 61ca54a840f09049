/*
 * Starts a Felix framework in a fresh temporary storage directory. The host class path exports
 * org.osgi.service.event, and Felix EventAdmin is installed from its jar on the class path and
 * started. Tests use only the system bundle context, and close stops Felix and waits for it.
 */
package de.solnotor.bpc.test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * A real embedded Felix framework with the Felix EventAdmin bundle, for tests that need OSGi.
 * The test classes talk to it through the system bundle's context.
 */
public final class EmbeddedFramework implements AutoCloseable {

    private final Felix felix;

    public EmbeddedFramework() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        // Storage is cleaned on first initialisation, so nothing carries over between frameworks.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Exports the event package from the class path, so EventAdmin and the tested classes
        // share the same Event types.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0");
        felix = new Felix(config);
        felix.start();
        Bundle eventAdmin = felix.getBundleContext().installBundle(jarOnClassPath("org.apache.felix.eventadmin").toURI().toString());
        eventAdmin.start();
    }

    public BundleContext getBundleContext() {
        return felix.getBundleContext();
    }

    @Override
    public void close() throws Exception {
        felix.stop();
        // Waits at most 10,000 ms for the stop to finish.
        felix.waitForStop(10_000);
    }

    private static File jarOnClassPath(String namePart) {
        // Returns the first class path entry whose file name contains the text, and throws if none
        // does.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(entry).getName().contains(namePart)) {
                return new File(entry);
            }
        }
        throw new IllegalStateException(namePart + " is not on the class path");
    }
}
