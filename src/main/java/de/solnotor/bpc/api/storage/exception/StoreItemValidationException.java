/*
 * Raised for a missing or invalid mandatory item field. The field name goes under the key field,
 * matching ${field} in the message, and no cause is kept.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * A mandatory field of a store item is missing or invalid; the field is named in the properties.
 */
public class StoreItemValidationException extends SystemException {

    public StoreItemValidationException(String fieldName) {
        super(BpcErrorCode.STORAGE_ITEM_VALIDATION_FAILED, "The field '${field}' of the store item is missing or invalid.", MapUtil.mapOf("field", fieldName));
    }

}
