/*
 * Reports that no JAAS backing engine exists for the identity provider; the caller chooses the
 * error code.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

/**
 * No JAAS backing engine was found for the identity provider.
 */
public class BackingEngineNotFoundException extends SystemException {

    public BackingEngineNotFoundException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

}
