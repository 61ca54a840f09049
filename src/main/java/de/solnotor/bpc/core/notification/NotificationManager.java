/*
 * Contract of the notification store. Every method declares ServiceNotFoundException,
 * MaintenanceModeEnabledException, NotificationException and the two OpenSearch exceptions.
 * NotificationNotFoundException is added wherever a stored notification must already exist. Adding
 * returns the stored notification with the version it was given, update and the two deletes work
 * on an existing id, and getNotifications fills one Notifications page from start and limit.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * OSGi service keeping the notifications for users, roles and organisations in the index
 * {@code bpc-notification}. Every change fires the event
 * {@code de/solnotor/bpc/core/notification/notificationAdded|notificationUpdated|notificationDeleted}
 * with the notification as property "notification"; in maintenance mode every call is refused.
 */
public interface NotificationManager {

    /**
     * @return the stored notification with its version
     */
    Notification addNotification(Notification notification)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Replaces a stored notification (same id).
     *
     * @return the stored notification with its new version
     */
    Notification updateNotification(Notification notification)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Deletes the notification with the id of the given one.
     *
     * @return the given notification
     */
    Notification deleteNotification(Notification notification)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * @return the deleted notification as it was stored
     */
    Notification deleteNotificationById(String notificationId)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Reads one stored notification by id; an id that is not stored is declared to end in
     * NotificationNotFoundException.
     */
    Notification getNotification(String notificationId)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * A page of the notifications addressed to the user (by login name), one of the user's roles
     * or one of the user's organisations, newest first.
     */
    Notifications getNotifications(UserSession userSession, Integer start, Integer limit)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

}
