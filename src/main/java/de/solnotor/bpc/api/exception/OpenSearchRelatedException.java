/*
 * Reports failed OpenSearch requests, either by wrapping a caught exception or with a BpcErrorCode
 * and message chosen by the caller.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

/**
 * An OpenSearch request failed.
 */
public class OpenSearchRelatedException extends SystemException {

    public OpenSearchRelatedException(Throwable cause) {
        // As in JsonGenerationException, a null cause leaves the "error" property null instead of
        // failing.
        super(BpcErrorCode.OPENSEARCH_EXCEPTION, "OpenSearch request failed: ${error}", MapUtil.mapOf("error", (cause != null) ? cause.getLocalizedMessage() : null), cause);
    }

    public OpenSearchRelatedException(BpcErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public OpenSearchRelatedException(BpcErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

}
