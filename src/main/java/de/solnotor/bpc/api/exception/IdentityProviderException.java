/*
 * Reports a failing or misconfigured identity provider; the constructors let the caller add either
 * a cause or properties, but not both.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * The identity provider failed or is configured wrongly.
 */
public class IdentityProviderException extends SystemException {

    public IdentityProviderException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Keeps the underlying failure as the cause, without properties.
     */
    public IdentityProviderException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

}
