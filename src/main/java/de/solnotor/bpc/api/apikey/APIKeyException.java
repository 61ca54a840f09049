/*
 * Reports an API key problem with the fixed code AUTHENTICATION_APIKEY_PROBLEM. The message
 * argument serves as the message key, and the raw key enters the error only through
 * APIKey.generateId, as the property apiKeyId.
 */
package de.solnotor.bpc.api.apikey;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.util.MapUtil;

/**
 * A request carried an API key that is unknown, wrongly configured, not active or expired. The
 * key itself is never part of the error; only its ID is.
 */
public class APIKeyException extends SystemException {

    public APIKeyException(String apiKey, String messageKey) {
        super(BpcErrorCode.AUTHENTICATION_APIKEY_PROBLEM, messageKey, MapUtil.mapOf("apiKeyId", APIKey.generateId(apiKey)));
    }

    public APIKeyException(String apiKey, String messageKey, Throwable cause) {
        super(BpcErrorCode.AUTHENTICATION_APIKEY_PROBLEM, messageKey, MapUtil.mapOf("apiKeyId", APIKey.generateId(apiKey)), cause);
    }

}
