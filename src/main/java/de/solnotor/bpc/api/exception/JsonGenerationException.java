/*
 * Wraps a failure to produce JSON under the fixed JSON_GENERATION_FAILED code.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * An object could not be converted to JSON.
 */
public class JsonGenerationException extends SystemException {

    public JsonGenerationException(Throwable cause) {
        // The "error" property holds the cause's localized message; a null cause leaves it null.
        super(BpcErrorCode.JSON_GENERATION_FAILED, "JSON generation failed: ${error}", MapUtil.mapOf("error", (cause != null) ? cause.getLocalizedMessage() : null), cause);
    }

}
