/*
 * Passes replication job failures to SystemException with an error code, a message and properties,
 * optionally with a cause; unlike ReindexActionException, every constructor takes the properties.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A replication job or an action on it failed (e.g. an endless loop was detected, or the job is
 * unknown, disabled or already running).
 */
public class ReplicationJobException extends SystemException {

    public ReplicationJobException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public ReplicationJobException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
