/*
 * Loads a JSON object from a file inside an OSGi bundle, such as module defaults or schemas. Every
 * failure becomes a logged null, so callers only need a null check.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.util.JsonUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Reads JSON resources (default settings, JSON schemas) from a module bundle.
 */
public final class JsonDefaultsUtil {

    private static final Logger LOGGER = LogManager.getLogger(JsonDefaultsUtil.class);

    private JsonDefaultsUtil() {
    }

    /**
     * Loads a JSON object file of the bundle (Bundle.getResource, then Bundle.getEntry). Returns
     * null when the bundle or file is missing or the file is no valid JSON object.
     */
    public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String path) {
        if (bundle == null || path == null) {
            return null;
        }
        // getResource goes through the bundle's class loader. getEntry then looks only at the
        // bundle's own contents, which also works when the bundle cannot be resolved.
        URL url = bundle.getResource(path);
        if (url == null) {
            url = bundle.getEntry(path);
        }
        if (url == null) {
            LOGGER.warn("The JSON file '{}' does not exist in the bundle '{}'.", path, bundle.getSymbolicName());
            return null;
        }
        // The try-with-resources block closes the stream on success and on failure. Any read or
        // parse error is logged with the file and bundle names and turned into null.
        try (InputStream in = url.openStream()) {
            return JsonUtil.getInstance().jsonInputStreamAsMap(in);
        } catch (Exception ex) {
            LOGGER.error("Failed to load the JSON file '{}' of the bundle '{}'.", path, bundle.getSymbolicName(), ex);
            return null;
        }
    }
}
