/*
 * Passes an ErrorCode and a message, optionally with properties and a cause, on to
 * SystemException; it adds no state of its own.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Reindexing an index into a new index under the same alias failed or was refused.
 */
public class ReindexActionException extends SystemException {

    public ReindexActionException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ReindexActionException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public ReindexActionException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
