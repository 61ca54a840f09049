/*
 * Carries one block of an index copy, read by scroll. The scroll ID of one block is sent to fetch
 * the next block, and an empty data list ends the sequence.
 */
package de.solnotor.bpc.core.deployment.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One block of the documents of an index being copied: the index, the scroll ID to fetch the next
 * block with, and the documents ({"id": ..., "source": {...}}); no documents means the end.
 */
public class DeploymentIndexData {

    private String indexName;
    private String scrollId;
    /**
     * Starts as an empty list, so a bean made by the no-argument constructor reads as an end block
     * and not as null. The full constructor and setData store the given list itself.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    public DeploymentIndexData() {
    }

    public DeploymentIndexData(String indexName, String scrollId, List<Map<String, Object>> data) {
        this.indexName = indexName;
        this.scrollId = scrollId;
        this.data = data;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getScrollId() {
        return scrollId;
    }

    public void setScrollId(String scrollId) {
        this.scrollId = scrollId;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

}
