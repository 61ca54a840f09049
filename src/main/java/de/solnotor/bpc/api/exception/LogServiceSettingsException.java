/*
 * A subtype of LogServiceException for a missing or invalid setting of a log service instance, so
 * catch blocks for the parent type also catch it.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;

import java.util.Map;

/**
 * A setting of a log service instance is missing or invalid.
 */
public class LogServiceSettingsException extends LogServiceException {

    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    /**
     * Also keeps the underlying failure as the cause.
     */
    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
