/*
 * Reports a failed identity manager operation; the constructors cover a message alone, a message
 * with a cause, and a message with properties plus a cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * An identity manager operation failed.
 */
public class IdentityManagerException extends SystemException {

    public IdentityManagerException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * Properties are accepted only together with a cause in this class.
     */
    public IdentityManagerException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
