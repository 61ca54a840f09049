/*
 * Signals failed validation as a SystemException subtype. The four constructors pass code,
 * message, properties and cause through unchanged, so placeholder filling and asMap output work as
 * in SystemException.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Settings or other input failed the validation.
 */
public class ValidationException extends SystemException {

    public ValidationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public ValidationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
