/*
 * Reports a store item that could not be converted to or from JSON, always with the same error
 * code; the message and properties come from the caller, and the cause is kept.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * A store item could not be converted to or from JSON.
 */
public class StoreItemJsonException extends SystemException {

    public StoreItemJsonException(String message, Map<String, Object> properties, Throwable cause) {
        super(BpcErrorCode.STORAGE_JSON_PROCESSING_EXCEPTION, message, properties, cause);
    }

}
