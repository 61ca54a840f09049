/*
 * Its only constructor takes an explicit code, message and properties, so no cause is chained;
 * callers choose the LICENSE_* code.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * The license does not allow an action (codes LICENSE_* of CoreErrorCode).
 */
public class LicenseException extends SystemException {

    public LicenseException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

}
