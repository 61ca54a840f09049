/*
 * Represents a validation warning that does not block the action and always uses the
 * FRONTEND_WARNING code; the static helper turns a batch of warnings into a response body for the
 * frontend.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * A warning found by a validation that does not block the action; it is reported to the frontend
 * next to a successful result.
 */
public class FrontendWarningException extends SystemException {

    public FrontendWarningException(String message, Map<String, Object> properties) {
        super(BpcErrorCode.FRONTEND_WARNING, message, properties);
    }

    /**
     * The response body for a list of warnings: {@code {"warnings": [<error map>, ...]}}, each in
     * the request's language.
     */
    public static Object asWarningsResponseMap(List<FrontendWarningException> warnings, HttpHeaders httpHeaders) {
        // Reads the language once from the request headers and applies it to every warning before
        // conversion.
        String language = ErrorResponseService.getBpcLanguage(httpHeaders);

        List<Map<String, Object>> warningMaps = new ArrayList<>();
        // A null list yields {"warnings": []} instead of failing, the same as an empty list.
        if (warnings != null) {
            for (FrontendWarningException warning : warnings) {
                // setLanguage changes the warning object itself, so a later serialisation of the
                // same instance also uses this language.
                warning.setLanguage(language);
                warningMaps.add(warning.asMap());
            }
        }

        // LinkedHashMap keeps the key order of the body stable.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("warnings", warningMaps);
        return result;
    }

}
