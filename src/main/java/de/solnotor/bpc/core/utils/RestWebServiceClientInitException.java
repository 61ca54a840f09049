/*
 * Wraps any failure to build the outgoing REST client in a SystemException with code
 * RS_WS_CLIENT_INIT_FAILED, putting the cause's localized message into the ${error} placeholder.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The JAX-RS client for outgoing REST calls could not be created.
 */
public class RestWebServiceClientInitException extends SystemException {

    public RestWebServiceClientInitException(Throwable cause) {
        // A null cause puts null into the error parameter instead of failing.
        super(CoreErrorCode.RS_WS_CLIENT_INIT_FAILED, "Failed to create the REST web service client: ${error}",
                MapUtil.mapOf("error", (cause != null) ? cause.getLocalizedMessage() : null), cause);
    }

}
