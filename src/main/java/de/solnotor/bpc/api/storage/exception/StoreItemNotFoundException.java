/*
 * Raised when a store has no item with the given id; the store id and item id fill the message
 * placeholders through the property map.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * A store has no item with the given id.
 */
public class StoreItemNotFoundException extends SystemException {

    public StoreItemNotFoundException(String storeId, String itemId) {
        super(BpcErrorCode.STORAGE_ITEM_NOT_FOUND, "The item '${itemId}' was not found in the store '${storeId}'.", MapUtil.mapOf("storeId", storeId, "itemId", itemId));
    }

}
