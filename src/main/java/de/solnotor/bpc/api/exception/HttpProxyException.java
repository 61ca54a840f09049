/*
 * Reports a failed call through the HTTP proxy, with a code, message and properties chosen by the
 * caller.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A call through the HTTP proxy failed.
 */
public class HttpProxyException extends SystemException {

    public HttpProxyException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    /**
     * Also keeps the underlying failure as the cause.
     */
    public HttpProxyException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}
