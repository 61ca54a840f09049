/*
 * Runs NotificationManagerImpl against an embedded OpenSearch node. The services it looks up are
 * registered in the node's system bundle context before it is built. Every change is checked
 * twice: through the manager's own reads, and through the OSGi event it posts on a notification
 * topic, which a registered EventHandler collects into EVENTS. All tests share the index and the
 * manager, so each test uses its own recipients, and the maintenance-mode test restores the
 * setting it changes.
 */
package de.solnotor.bpc.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.service.CoreBundleServiceImpl;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * NotificationManagerImpl as the start creates it, with the services it tracks registered as the
 * Blueprint does, against an embedded OpenSearch node and the Felix EventAdmin.
 */
class NotificationManagerImplTest {

    /**
     * Collects the notification events of all tests; assertEvent takes them from the queue in
     * arrival order.
     */
    private static final BlockingQueue<Event> EVENTS = new LinkedBlockingQueue<>();

    private static EmbeddedOpenSearch openSearch;
    private static CoreBundleConfigurationImpl configuration;
    private static NotificationManager manager;

    @BeforeAll
    static void start() throws Exception {
        openSearch = new EmbeddedOpenSearch();
        OpenSearchService oss = openSearch.getOpenSearchService();
        // Creates the managed indices before any service writes to them.
        oss.prepareManagedIndices(openSearch.getSystemBundle());
        BundleContext context = openSearch.getSystemBundle().getBundleContext();
        configuration = new CoreBundleConfigurationImpl(context);
        context.registerService(OpenSearchService.class, oss, null);
        context.registerService(CoreBundleConfiguration.class, configuration, null);
        context.registerService(CoreBundleService.class, new CoreBundleServiceImpl(context), null);
        context.registerService(EventManager.class, new EventManagerImpl(context), null);
        // Receives every event below the notification topic. A Hashtable is used because
        // registerService takes its properties as a Dictionary.
        context.registerService(EventHandler.class, EVENTS::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/core/notification/*")));
        // Built last, once every service it tracks is in the registry.
        manager = new NotificationManagerImpl(context);
    }

    @AfterAll
    static void stop() throws Exception {
        openSearch.close();
    }

    /**
     * A notification for one recipient of the given recipientsType, dated at the given epoch
     * milliseconds. The dates decide the order in the visibility test.
     */
    private static Notification notification(String recipientsType, String recipient, String title, long date) {
        NotificationData data = new NotificationData();
        data.setRecipientsType(recipientsType);
        data.setRecipients(List.of(recipient));
        data.setTitle(title);
        data.setDate(new Date(date));
        return new Notification.Builder(data).build();
    }

    /**
     * An API-key session with one role and one organisation. Its name is what the tests match
     * against 'user' notifications.
     */
    private static UserSession session(String name, String role, String organisation) {
        return new APIKeySession(new APIKey(Map.of("name", name, "apiKey", "k", "roles", List.of(role),
                "organisations", List.of(organisation))));
    }

    /**
     * Polls up to 10 s at a time for an event about this notification, skipping leftover events
     * about other notifications. Events about the same notification are never skipped, so a wrong
     * topic fails at once. A timeout leaves null, and the topic comparison then fails.
     */
    private static void assertEvent(String change, Notification notification) throws InterruptedException {
        Event event;
        do {
            event = EVENTS.poll(10, TimeUnit.SECONDS);
        } while (event != null && !notification.getId().equals(((Notification) event.getProperty("notification")).getId()));
        assertEquals("de/solnotor/bpc/core/notification/" + change, event == null ? null : event.getTopic());
    }

    @Test
    void eachChangeIsStoredAndSendsItsEvent() throws Exception {
        // Once added, the notification reads back and is announced as notificationAdded.
        Notification added = manager.addNotification(notification("user", "hans", "first", 1000));
        assertEvent("notificationAdded", added);
        assertEquals("first", manager.getNotification(added.getId()).getTitle());

        // A replacement that carries only the id, the recipients and a new title; no date is set.
        NotificationData changed = new NotificationData();
        changed.setId(added.getId());
        changed.setRecipientsType("user");
        changed.setRecipients(List.of("hans"));
        changed.setTitle("second");
        Notification updated = manager.updateNotification(new Notification.Builder(changed).build());
        assertEvent("notificationUpdated", updated);
        // Each update raises the version by one.
        assertEquals(added.getVersion() + 1, updated.getVersion());
        assertEquals("second", manager.getNotification(added.getId()).getTitle());

        // Deleting returns the last stored state, 'second', and posts notificationDeleted.
        assertEquals("second", manager.deleteNotificationById(added.getId()).getTitle());
        assertEvent("notificationDeleted", added);
        // After deletion every id-based call fails with NotificationNotFoundException, update and
        // delete included.
        assertThrows(NotificationNotFoundException.class, () -> manager.getNotification(added.getId()));
        assertThrows(NotificationNotFoundException.class, () -> manager.updateNotification(updated));
        assertThrows(NotificationNotFoundException.class, () -> manager.deleteNotification(updated));
    }

    @Test
    void aUserSeesWhatIsForHisLoginRoleOrOrganisationNewestFirst() throws Exception {
        // Dated 4000, 3000, 2000 and 5000. The newest, 'other', is addressed to a role named anna,
        // which anna does not hold.
        Notification forLogin = manager.addNotification(notification("user", "anna", "login", 4000));
        Notification forRole = manager.addNotification(notification("role", "auditor", "role", 3000));
        Notification forOrganisation = manager.addNotification(notification("organisation", "ACME", "organisation", 2000));
        Notification forOthers = manager.addNotification(notification("role", "anna", "other", 5000));
        UserSession anna = session("anna", "auditor", "ACME");
        UserSession bert = session("bert", "clerk", "ACME");

        // Newest first gives login (4000), role (3000), organisation (2000). totalCount counts
        // only what anna may see, 3, so the 5000 one is left out.
        Notifications page = manager.getNotifications(anna, 0, 10);
        assertEquals(List.of("login", "role", "organisation"), page.getData().stream().map(Notification::getTitle).toList());
        assertEquals(3, page.getTotalCount());
        // With 1 and 1 the result is the second of anna's three notifications, 'role'.
        assertEquals(List.of("role"), manager.getNotifications(anna, 1, 1).getData().stream().map(Notification::getTitle).toList());
        // bert shares only the organisation with anna, so he sees just that one.
        assertEquals(List.of("organisation"), manager.getNotifications(bert, 0, 10).getData().stream().map(Notification::getTitle).toList());

        // hasAccessRight follows the same rule as the query: the login, a role or the organisation
        // must match.
        assertTrue(forLogin.hasAccessRight(anna) && forRole.hasAccessRight(anna) && forOrganisation.hasAccessRight(anna));
        assertFalse(forOthers.hasAccessRight(anna) || forLogin.hasAccessRight(bert) || forRole.hasAccessRight(bert));
        assertTrue(forOrganisation.hasAccessRight(bert));
    }

    @Test
    void addingIsRefusedInMaintenanceMode() throws Exception {
        // Switches maintenance mode on through updated with a string property. The finally block
        // switches it off again because the configuration is shared by all tests.
        configuration.updated(new Hashtable<>(Map.of("maintenanceMode.enabled", "true")));
        try {
            assertThrows(MaintenanceModeEnabledException.class,
                    () -> manager.addNotification(notification("user", "carl", "refused", 1000)));
        } finally {
            configuration.updated(new Hashtable<>(Map.of("maintenanceMode.enabled", "false")));
        }
        // The refused notification was not stored: carl, used by no other test, has none.
        assertEquals(0, manager.getNotifications(session("carl", "none", "none"), 0, 10).getTotalCount());
    }
}
