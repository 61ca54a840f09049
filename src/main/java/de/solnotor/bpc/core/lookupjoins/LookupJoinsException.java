/*
 * Exception for a lookup join refresh that failed; both constructors pass the error code, message
 * template, its properties and, if given, the cause unchanged to SystemException.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A lookup join refresh could not be done, e.g. because of invalid settings.
 */
public class LookupJoinsException extends SystemException {

    public LookupJoinsException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public LookupJoinsException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }
}
