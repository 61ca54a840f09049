/*
 * Declares item access for named stores. Items are addressed by store id and item id, and every
 * call takes the user session so that the item's read and write restrictions can be applied. A
 * store's index comes into being only on the first write, so createItem and updateOrCreateItem may
 * fail with StoreIndexPreparationException, while reads of a store that was never written to end
 * in StoreNotFoundException.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.util.List;
import java.util.Set;

/**
 * OSGi service keeping store items: each store is an OpenSearch index, each item a document whose
 * read and write restrictions decide which user may see or change it.
 */
public interface StorageService {

    /**
     * The (lower-case) index alias of the store.
     */
    String getIndexName(String storeId);

    /**
     * Both argument and result are sets, so store ids that lead to the same alias appear only once
     * in the result.
     */
    Set<String> getIndexNames(Set<String> storeIds);

    /**
     * A page of the items the user may read; filters as JSON array of {@link BpcDataFilter}, sort
     * as JSON array of {@link BpcDataSort} or in the compact format {@code field|ASC,field2|DESC}.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filtersAsJsonArray, String sort, String timeZoneId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException;

    /**
     * Typed form of the filter and sort arguments. It does not declare StorageGeneralException, so
     * failures in reading the JSON filters or the compact sort text belong to the string overload
     * only.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException;

    /**
     * Needs the session because the item's read restriction decides the outcome: an item that
     * exists but may not be read ends in StoreItemRightsException, and a missing item ends in
     * StoreItemNotFoundException.
     */
    StoreItem getItem(String storeId, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;

    /**
     * Creates the store on its first item.
     */
    void createItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException, StoreIndexPreparationException, StoreItemJsonException, StoreNotFoundException, StoreItemValidationException;

    /**
     * @return the item as it was before, or null when it has been created
     */
    StoreItem updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException, StoreIndexPreparationException, StoreNotFoundException, StoreItemJsonException, StoreItemValidationException;

    /**
     * @return the deleted item
     */
    StoreItem deleteItem(String storeId, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;

}
