/*
 * Collects one page of a store query for the response. The store and the range are fixed at
 * construction, while the total and the lists of items and error ids fill in as the page is built.
 */
package de.solnotor.bpc.api.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of store items as answered to the client: the requested range, the number of all
 * matching items the user may read, the items of the page and the ids of stored documents that
 * could not be read as store items.
 */
public class StoreItems {

    private final String storeId;
    private final Integer start;
    private final Integer limit;
    /**
     * Zero until setTotalCount is called, and it may exceed the number of items on the page.
     */
    private long totalCount;
    /**
     * getData returns this list itself, so changes made through it change the page.
     */
    private final List<StoreItem> data = new ArrayList<>();
    private final List<String> idsWithError = new ArrayList<>();

    /**
     * start and limit are boxed, so they may be null, and they are kept as given.
     */
    public StoreItems(String storeId, Integer start, Integer limit) {
        this.storeId = storeId;
        this.start = start;
        this.limit = limit;
    }

    public String getStoreId() {
        return storeId;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<StoreItem> getData() {
        return data;
    }

    public void addData(StoreItem storeItem) {
        this.data.add(storeItem);
    }

    public List<String> getIdsWithError() {
        return idsWithError;
    }

    public void addAsIdWithError(String id) {
        this.idsWithError.add(id);
    }

    @Override
    public String toString() {
        // Prints only the number of items but every error id, so the text grows with the error
        // list.
        return "StoreItems{storeId='" + storeId + "', start=" + start + ", limit=" + limit + ", totalCount=" + totalCount
                + ", data=" + data.size() + " items, idsWithError=" + idsWithError + "}";
    }

}
