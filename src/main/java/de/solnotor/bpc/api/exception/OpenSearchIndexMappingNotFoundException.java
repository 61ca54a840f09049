/*
 * Reports an OpenSearch index without a mapping, fixing the code and storing the index name under
 * the "index" key that the message uses.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * An OpenSearch index has no mapping.
 */
public class OpenSearchIndexMappingNotFoundException extends SystemException {

    public OpenSearchIndexMappingNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_MAPPING_NOT_FOUND, "The mapping of the OpenSearch index '${index}' was not found.", MapUtil.mapOf("index", index));
    }

}
