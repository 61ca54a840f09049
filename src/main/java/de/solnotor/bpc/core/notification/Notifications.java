/*
 * Mutable result page that the caller fills after the search. The total count is taken from the
 * search hits, each readable document goes into data and each unreadable one only by its id.
 * totalCount counts all matches, so it can be larger than data plus idsWithError for one page.
 */
package de.solnotor.bpc.core.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of notifications: the requested range, the number of all matching notifications, the
 * notifications of the page and the ids of stored documents that could not be read.
 */
public class Notifications {

    private final Integer start;
    private final Integer limit;
    /**
     * Zero until setTotalCountFromSource is called.
     */
    private long totalCount;
    /**
     * Both getters return these lists themselves, not copies, so callers can change the page's
     * contents.
     */
    private final List<Notification> data = new ArrayList<>();
    private final List<String> idsWithError = new ArrayList<>();

    public Notifications(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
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

    /**
     * The total number of hits as the search reported it.
     */
    public void setTotalCountFromSource(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<Notification> getData() {
        return data;
    }

    public void addData(Notification notification) {
        this.data.add(notification);
    }

    public List<String> getIdsWithError() {
        return idsWithError;
    }

    public void addAsIdWithError(String id) {
        this.idsWithError.add(id);
    }

    @Override
    public String toString() {
        return "Notifications{start=" + start + ", limit=" + limit + ", totalCount=" + totalCount + ", data=" + data
                + ", idsWithError=" + idsWithError + "}";
    }

}
