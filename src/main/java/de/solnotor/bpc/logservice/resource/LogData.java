/*
 * Models the request body of a log write as a list of entries, where each element of the JSON
 * array becomes one Entry record. The has-methods let callers skip entries whose parent or child
 * part is absent.
 */
package de.solnotor.bpc.logservice.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The body of a log write: a JSON array of entries, each with a parent document, its child
 * documents and the partialUpdate flag, e.g.
 *
 * <pre>[{"parent": {"processid": 1, "state": "done"}, "childs": [{"processid": 1, "stepid": 1}], "partialUpdate": false}]</pre>
 *
 * A partial update merges the given fields into the stored documents instead of replacing them.
 */
public class LogData extends ArrayList<LogData.Entry> {

    /**
     * One parent document with its child documents; both are optional.
     */
    public record Entry(Map<String, Object> parent, List<Map<String, Object>> childs, boolean partialUpdate) {

        /**
         * An empty parent map counts as absent, the same as null.
         */
        public boolean hasParent() {
            return parent != null && !parent.isEmpty();
        }

        /**
         * An empty child list likewise counts as having no children.
         */
        public boolean hasChilds() {
            return childs != null && !childs.isEmpty();
        }
    }
}
