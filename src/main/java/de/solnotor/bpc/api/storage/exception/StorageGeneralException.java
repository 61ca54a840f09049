/*
 * Wraps a storage failure whose error code the caller chooses and keeps the cause; unlike the
 * other store exceptions, it passes no property map.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * A storage request failed for a reason the given error code names (e.g. an unparsable filter).
 */
public class StorageGeneralException extends SystemException {

    public StorageGeneralException(BpcErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
