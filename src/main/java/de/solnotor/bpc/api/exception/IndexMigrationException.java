/*
 * Reports a failed OpenSearch index migration, with a code, message and properties chosen by the
 * caller.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * The migration of an OpenSearch index failed.
 */
public class IndexMigrationException extends SystemException {

    public IndexMigrationException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    /**
     * Also adds the underlying failure as the cause.
     */
    public IndexMigrationException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
