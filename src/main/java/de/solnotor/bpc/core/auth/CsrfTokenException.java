/*
 * The SystemException raised when a changing request fails the CSRF token check; it carries the
 * core error code for that case and a fixed message.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * The request lacks the CSRF token of its session or carries a wrong one.
 */
public class CsrfTokenException extends SystemException {

    public CsrfTokenException() {
        super(CoreErrorCode.AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED, "CSRF token check failed.");
    }

}
