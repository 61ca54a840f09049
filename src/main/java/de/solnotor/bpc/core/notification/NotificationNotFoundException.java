/*
 * Not-found error that always carries NOTIFICATION_NOT_FOUND and a message template whose ${id}
 * placeholder has the given notification id under the property "id".
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * No notification with the given id is stored.
 */
public class NotificationNotFoundException extends SystemException {

    public NotificationNotFoundException(String notificationId) {
        super(CoreErrorCode.NOTIFICATION_NOT_FOUND, "The notification '${id}' was not found.", MapUtil.mapOf("id", notificationId));
    }

}
