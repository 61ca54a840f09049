/*
 * Reports failures while logging or reading log data. Four constructors cover every mix of
 * properties and cause. LogServiceSettingsException narrows it to settings problems.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Logging or reading log service data failed.
 */
public class LogServiceException extends SystemException {

    /**
     * Message only, with no properties and no cause.
     */
    public LogServiceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LogServiceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
