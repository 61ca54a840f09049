/*
 * Runs create, update, delete and read operations on notifications stored in OpenSearch, and
 * announces each change through the event manager. Every public operation follows the same order.
 * It refuses with MaintenanceModeEnabledException while the core bundle reports maintenance mode,
 * then fetches the OpenSearch service. Then, holding one static lock, it builds a fresh
 * NotificationPersistenceHandler, makes sure the notification index is prepared and runs the
 * storage step. Add, update and delete events are fired while that lock is still held, so
 * listeners receive changes in the order they were stored.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * See the "NotificationManager" interface for more information.
 * 
 */
public class NotificationManagerImpl implements NotificationManager, BpcService {
	
	/** The logger instance for this class. */
	private static final Logger LOGGER = LogManager.getLogger(NotificationManagerImpl.class);
	
	/** The lock object for the notification index. */
	private static final Object NOTIFICATION_INDEX_LOCK = new Object();
	
	/** A reference to the OSGi bundle context. */
	private final BundleContext bundleContext;
	
	/** Provides access to the OpenSearch service (if registered). */
	private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	
	/** Provides access to the core-bundle service. */
	private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
	
	/** Provides access to the event-manager. */
	private final BpcServicesTracker<EventManager> eventManagerTracker;
	
	/**
	 * Constructor.
	 * @param bundleContext A reference to the OSGi bundle context.
	 */
	public NotificationManagerImpl(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		// All three trackers are built on the one bundle context, and each operation asks them for
		// the service on every call rather than keeping a service reference.
		openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext,
				OpenSearchService.class);
		coreBundleServiceTracker = new BpcServicesTracker<>(this.bundleContext,
				CoreBundleService.class);
		eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
	}
	
	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}
	
	/** Stops and cleans up everything. */
	@Override
	public void shutdownService() {
		LOGGER.info("shutdownService");
		BpcServicesTracker.stopAll(this);
	}
		
	@Override
	public Notification addNotification(final Notification notification)
			throws ServiceNotFoundException, MaintenanceModeEnabledException,
			NotificationException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
		LOGGER.info("addNotification notification={}", notification);
		
		// The maintenance check comes before any OpenSearch access, so in maintenance mode neither
		// the index nor the event manager is touched.
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		Notification createdNotification;
		// The lock is static, so it serialises notification index work across every instance of
		// this class, not just this one. Index preparation and the step that follows cannot
		// interleave with another thread's.
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			// This runs on every call, so the first operation after the index has gone recreates
			// it. Any failure here surfaces as NotificationException and nothing is saved.
			persistenceHandler.createBpcNotificationIndexIfMissing();
			// The returned notification is a copy of the input carrying the version OpenSearch
			// reported for this write, so callers should use it rather than their argument.
			createdNotification = persistenceHandler.saveNotification(notification);
			// The fire helpers only log a missing event manager, so the saved notification is
			// still returned.
			fireNotificationAddedEvent(createdNotification);
		}
		
		return createdNotification;
	}
	
	@Override
	public Notification updateNotification(final Notification notification)
			throws ServiceNotFoundException, MaintenanceModeEnabledException,
			NotificationException, NotificationNotFoundException, OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("updateNotification notification={}", notification);
		
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		Notification updatedNotification;
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			persistenceHandler.createBpcNotificationIndexIfMissing();
			// Loading first makes an update of an unknown ID fail with
			// NotificationNotFoundException before anything is written. The loaded copy goes to
			// the event helper, which sends only the new state.
			final Notification existingNotification = persistenceHandler.loadNotification(notification.getId());
			updatedNotification = persistenceHandler.saveNotification(notification);
			fireNotificationUpdatedEvent(existingNotification, updatedNotification);
		}
		
		return updatedNotification;
	}
	
	@Override
	public Notification deleteNotification(final Notification notification)
			throws ServiceNotFoundException, MaintenanceModeEnabledException,
			NotificationException, NotificationNotFoundException, OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("deleteNotification notification={}", notification);
		
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			persistenceHandler.createBpcNotificationIndexIfMissing();
			// A missing document raises NotificationNotFoundException here, so no delete event is
			// fired for it.
			persistenceHandler.deleteNotification(notification.getId());
			fireNotificationDeletedEvent(notification);
		}
		
		// The argument is returned unchanged, not reloaded, so its version and fields are whatever
		// the caller supplied.
		return notification;
	}
	
	@Override
	public Notification deleteNotificationById(final String notificationId)
			throws ServiceNotFoundException, MaintenanceModeEnabledException,
			NotificationException, NotificationNotFoundException, OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("deleteNotificationById notificationId={}", notificationId);
				
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		Notification notification;
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			persistenceHandler.createBpcNotificationIndexIfMissing();
			// Loading before deleting gives the event and the return value the stored state,
			// including its version. It also turns an unknown ID into
			// NotificationNotFoundException.
			notification = persistenceHandler.loadNotification(notificationId);
			persistenceHandler.deleteNotification(notification.getId());
			fireNotificationDeletedEvent(notification);
		}
		
		return notification;
	}
	
	@Override
	public Notification getNotification(final String notificationId)
			throws ServiceNotFoundException, MaintenanceModeEnabledException,
			NotificationException, NotificationNotFoundException,
			OpenSearchRelatedException, OpenSearchIndexNotFoundException {
		LOGGER.info("getNotification notificationId={}", notificationId);
		
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		Notification notification;
		// Reads take the same lock, so a read never runs between another thread's index
		// preparation and its write.
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			persistenceHandler.createBpcNotificationIndexIfMissing();
			notification = persistenceHandler.loadNotification(notificationId);
		}
		
		return notification;
	}
	
	@Override
	public Notifications getNotifications(final UserSession userSession,
			final Integer start,
			final Integer limit)
			throws ServiceNotFoundException,
			MaintenanceModeEnabledException,
			NotificationException,
			OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("getNotifications userSession=..., start={}, limit={}", start, limit);
		
		if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		
		final OpenSearchService oss = openSearchServiceTracker.getService();
		
		Notifications notifications;
		synchronized (NOTIFICATION_INDEX_LOCK) {
			final NotificationPersistenceHandler persistenceHandler = 
					new NotificationPersistenceHandler(oss);
			persistenceHandler.createBpcNotificationIndexIfMissing();
			// The session supplies the login name, roles and organisations, which the handler
			// turns into recipient filters. Results come back newest first by date, starting at
			// offset start with at most limit entries. Hits that fail to parse are listed by ID as
			// errors rather than failing the call.
			notifications = persistenceHandler.loadNotifications(start, limit, 
					userSession.getLoginName(), userSession.getRoles(), userSession.getOrganisations());
		}
		
		return notifications;
	}
	
	/**
	 * Fires the "notification added" event.
	 * @param notification The added notification.
	 */
	private void fireNotificationAddedEvent(final Notification notification) {
		// The event carries the notification under the key "notification". If the event manager
		// service is not found, the failure is logged as a warning and swallowed, so the stored
		// change stands.
		try {
			eventManagerTracker.getService().fireEvent(
					"de/solnotor/bpc/core/notification/notificationAdded",
					"notification", notification);
		}
		catch(final ServiceNotFoundException ex) {
			LOGGER.warn("Failed to send the notification added event.", ex);
		}
	}
	
	/**
	 * Fires the "notification updated" event.
	 * Only the new notification is sent with the event.
	 * @param oldNotification The notification before the update.
	 * @param newNotification The updated notification.
	 */
	private void fireNotificationUpdatedEvent(
			final Notification oldNotification,
			final Notification newNotification) {
		try {
			// The topic and key follow the same pattern as the added and deleted events, differing
			// only in the last segment of the topic.
			eventManagerTracker.getService().fireEvent(
					"de/solnotor/bpc/core/notification/notificationUpdated",
					"notification", newNotification);
		}
		catch(final ServiceNotFoundException ex) {
			LOGGER.warn("Failed to send the notification updated event.", ex);
		}
	}
	
	/**
	 * Fires the "notification deleted" event.
	 * @param notification The deleted notification.
	 */
	private void fireNotificationDeletedEvent(final Notification notification) {
		try {
			// For deleteNotification this is the caller's object. For deleteNotificationById it is
			// the one loaded before deletion.
			eventManagerTracker.getService().fireEvent(
					"de/solnotor/bpc/core/notification/notificationDeleted",
					"notification", notification);
		}
		catch(final ServiceNotFoundException ex) {
			LOGGER.warn("Failed to send the notification deleted event.", ex);
		}
	}
	
}
