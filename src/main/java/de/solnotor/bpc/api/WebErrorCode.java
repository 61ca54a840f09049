/*
 * Adds to ErrorCode the JAX-RS response status that an error should be answered with.
 */
package de.solnotor.bpc.api;

import javax.ws.rs.core.Response;

/**
 * An error code that also names the HTTP status used when the error is answered over the web.
 */
public interface WebErrorCode extends ErrorCode {

    Response.Status getResponseStatus();

}
