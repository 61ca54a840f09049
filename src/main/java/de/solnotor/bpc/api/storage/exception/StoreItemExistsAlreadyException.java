/*
 * Rejects the creation of an item id that is already present; the store id and item id go into the
 * property map under the keys that the message placeholders use.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * An item that is to be created exists already in the store.
 */
public class StoreItemExistsAlreadyException extends SystemException {

    public StoreItemExistsAlreadyException(String storeId, String itemId) {
        super(BpcErrorCode.STORAGE_ITEM_EXISTS_ALREADY, "The item '${itemId}' exists already in the store '${storeId}'.", MapUtil.mapOf("storeId", storeId, "itemId", itemId));
    }

}
