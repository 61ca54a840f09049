/*
 * Wraps a failed connection test in a SystemException with the code CONNECTION_TEST_FAILED, built
 * either from a cause or from the caller's own message and properties.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

/**
 * A connection test of a module instance (e.g. a backend connection) failed.
 */
public class ConnectionTestException extends SystemException {

    public ConnectionTestException(Exception cause) {
        // The cause's localized message fills the ${error} placeholder; with a null cause both the
        // error property and the chained cause are null.
        super(BpcErrorCode.CONNECTION_TEST_FAILED, "Connection test failed: ${error}", MapUtil.mapOf("error", (cause != null) ? cause.getLocalizedMessage() : null), cause);
    }

    public ConnectionTestException(String message, Map<String, Object> properties) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message, properties);
    }

}
