/*
 * Reports a store index that could not be created. The index name fills the ${index} placeholder
 * of the message through the property map, and the cause is kept.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The index of a store could not be created.
 */
public class StoreIndexPreparationException extends SystemException {

    public StoreIndexPreparationException(String indexName, Throwable cause) {
        super(BpcErrorCode.STORAGE_PREPARE_STORE_FAILED, "Failed to prepare the store index '${index}'.", MapUtil.mapOf("index", indexName), cause);
    }

}
