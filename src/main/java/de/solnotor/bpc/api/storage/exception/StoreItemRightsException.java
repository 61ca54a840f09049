/*
 * Raised when the read or write restriction check on an item fails. Like the not-found case it
 * names the store and the item through the property map, but it carries its own error code.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The user's read or write restriction check on a store item failed.
 */
public class StoreItemRightsException extends SystemException {

    public StoreItemRightsException(String storeId, String itemId) {
        super(BpcErrorCode.STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT, "The access rights are not sufficient for the item '${itemId}' of the store '${storeId}'.", MapUtil.mapOf("storeId", storeId, "itemId", itemId));
    }

}
