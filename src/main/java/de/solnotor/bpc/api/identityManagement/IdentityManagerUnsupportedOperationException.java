/*
 * Exception for an operation the identity manager cannot carry out; the constructor fixes its
 * error code to IM_UNSUPPORTED_OPERATION, so callers supply only the message key and the cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * The identity manager does not support the operation.
 */
public class IdentityManagerUnsupportedOperationException extends IdentityManagerException {

    public IdentityManagerUnsupportedOperationException(String messageKey, Throwable cause) {
        super(BpcErrorCode.IM_UNSUPPORTED_OPERATION, messageKey, cause);
    }

}
