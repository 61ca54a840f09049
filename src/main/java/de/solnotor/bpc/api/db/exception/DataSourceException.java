/*
 * Signals a failed read or write of a data source configuration, carrying an error code, a message
 * and properties that describe it.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Reading or writing the configuration of a data source failed (codes DATABASE_* of BpcErrorCode
 * and CoreErrorCode).
 */
public class DataSourceException extends SystemException {

    public DataSourceException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    /**
     * Same as the three-argument form, but also keeps the underlying failure as the cause.
     */
    public DataSourceException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
