/*
 * Reports a missing OpenSearch index or alias, storing its name in the "index" property that the
 * message placeholder uses.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * An OpenSearch index (or alias) does not exist.
 */
public class OpenSearchIndexNotFoundException extends SystemException {

    public OpenSearchIndexNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "The OpenSearch index '${index}' was not found.", MapUtil.mapOf("index", index));
    }

}
