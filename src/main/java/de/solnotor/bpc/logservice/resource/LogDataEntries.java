/*
 * Collects the result of a log read, one entry per parent ID, and serializes with Jackson as an
 * object holding an entries array. Callers add each parent first and can then attach children by
 * parent ID. The linked map keeps the order in which IDs were first inserted, and getParentIDs and
 * getEntries return that order as fresh lists.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The log service entries returned by a read, in the order they were added (the order of the
 * search hits): {@code {"entries": [{"id": ..., "parent": {...}, "childs": [{...}]}]}}. The parent
 * is null when the document was not found; "childs" is left out when no children were read.
 */
public class LogDataEntries {

    /**
     * Keyed by parent ID. Putting an ID again replaces its entry, children included, but the ID
     * keeps its original place in the order.
     */
    private final Map<String, LogDataEntry> entries = new LinkedHashMap<>();

    public LogDataEntries() {
    }

    public void addEntry(String parentId, Map<String, Object> parentDocument) {
        addEntry(parentId, parentDocument, null);
    }

    public void addEntry(String parentId, Map<String, Object> parentDocument, List<Map<String, Object>> childDocuments) {
        // The child list is copied, so later addChildDocument calls never touch the caller's list.
        // A null list stays null, so "childs" is left out of the JSON.
        entries.put(parentId, new LogDataEntry(parentId, parentDocument,
                childDocuments == null ? null : new ArrayList<>(childDocuments)));
    }

    /**
     * Appends the child to the entry of the given parent ID; a child of an unknown parent is
     * dropped.
     */
    public void addChildDocument(String parentId, Map<String, Object> childDocument) {
        LogDataEntry entry = entries.get(parentId);
        if (entry != null) {
            // An entry added without children gets its list on the first child attached to it.
            if (entry.childs == null) {
                entry.childs = new ArrayList<>();
            }
            entry.childs.add(childDocument);
        }
    }

    /**
     * The IDs of the parents in the order of the entries.
     */
    @JsonIgnore
    public Collection<String> getParentIDs() {
        return new ArrayList<>(entries.keySet());
    }

    public List<LogDataEntry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    /**
     * One parent document and its children.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LogDataEntry {

        private final String id;
        private final Map<String, Object> parent;
        private List<Map<String, Object>> childs;

        LogDataEntry(String id, Map<String, Object> parent, List<Map<String, Object>> childs) {
            this.id = id;
            this.parent = parent;
            this.childs = childs;
        }

        public String getId() {
            return id;
        }

        /**
         * Overrides the class-level NON_NULL rule, so a missing parent is written as an explicit
         * null instead of being dropped.
         */
        @JsonInclude(JsonInclude.Include.ALWAYS)
        public Map<String, Object> getParent() {
            return parent;
        }

        public List<Map<String, Object>> getChilds() {
            return childs;
        }
    }
}
