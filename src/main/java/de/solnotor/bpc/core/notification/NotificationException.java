/*
 * Exception for notification failures that takes only core error codes and hands them, the
 * message, optional properties and the cause unchanged to SystemException.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * A notification could not be prepared, converted or stored.
 */
public class NotificationException extends SystemException {

    public NotificationException(CoreErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

    public NotificationException(CoreErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
