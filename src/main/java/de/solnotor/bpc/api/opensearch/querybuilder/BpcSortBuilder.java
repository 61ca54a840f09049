/*
 * Collects field sorts in order: init takes the mapping, addSort and addSortFromCompactFormat
 * append sorts, and build returns a copy. The builder can keep growing without changing lists it
 * has already handed out. The order of add calls is the sort priority. With a null mapping, fields
 * are used as given and no unmapped type is set.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

/**
 * Turns sort instructions into OpenSearch field sorts, sorting text fields by their keyword
 * subfield as the index mapping tells.
 */
@SuppressWarnings("rawtypes")
public class BpcSortBuilder {

    private final BpcIndexMapping indexMapping;
    private final List<SortBuilder> sortBuilders = new ArrayList<>();

    private BpcSortBuilder(BpcIndexMapping indexMapping) {
        this.indexMapping = indexMapping;
    }

    public static BpcSortBuilder init(BpcIndexMapping indexMapping) {
        return new BpcSortBuilder(indexMapping);
    }

    /**
     * Adds the sorts of a string like {@code field|ASC,field2|DESC}.
     */
    public BpcSortBuilder addSortFromCompactFormat(String compactSortString) {
        for (BpcDataSort sort : BpcDataSort.fromCompactFormat(compactSortString)) {
            addSort(sort.getProperty(), sort.getDirection());
        }
        return this;
    }

    /**
     * @param direction "DESC" (any case) sorts descending, anything else ascending
     */
    public BpcSortBuilder addSort(String field, String direction) {
        // For example, a text field name with a raw subfield sorts on name.raw; fields that are
        // not text, or lack a keyword subfield, sort as named.
        final String sortField = (indexMapping != null) ? indexMapping.getPreferredQueryFieldForIDs(field) : field;
        final FieldSortBuilder fieldSort = SortBuilders.fieldSort(sortField)
                .order(BpcDataSort.DESC.equalsIgnoreCase(direction) ? SortOrder.DESC : SortOrder.ASC);
        // a field no document has yet would fail the whole search
        if (indexMapping != null && !indexMapping.hasField(field)) {
            fieldSort.unmappedType("keyword");
        }
        sortBuilders.add(fieldSort);
        return this;
    }

    public List<SortBuilder> build() {
        // A copy, so sorts added later do not appear in lists already returned.
        return new ArrayList<>(sortBuilders);
    }

}
