/*
 * The SystemException raised when a request fails the IP pinning check; it carries the core error
 * code for that case and a fixed message.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * The request comes from another address than the login of its session.
 */
public class IpPinningException extends SystemException {

    public IpPinningException() {
        super(CoreErrorCode.AUTHENTICATION_IP_PINNING_CHECK_FAILED, "IP pinning check failed.");
    }

}
