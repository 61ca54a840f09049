/*
 * Raised for an unknown store id, which includes a store that has not been written to yet; the id
 * fills ${storeId} in the message.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * A store does not exist (yet): its index is created only on the first write.
 */
public class StoreNotFoundException extends SystemException {

    public StoreNotFoundException(String storeId) {
        super(BpcErrorCode.STORAGE_STORE_NOT_FOUND, "The store '${storeId}' was not found.", MapUtil.mapOf("storeId", storeId));
    }

}
