/*
 * Tests ClientSessionManagerImpl on a fresh AuthServices set for every test, with sessions and
 * requests built by AuthServices helpers. A proxied IdentityProvider records logouts, and an
 * EventHandler on the sessionRemoved topic records removal events. Both lists are copy-on-write
 * because events and websocket sends arrive on other threads. Results that arrive asynchronously
 * are awaited by polling, at most 50 times 100 ms, before asserting.
 */
package de.solnotor.bpc.core.auth;

import static de.solnotor.bpc.test.AuthServices.request;
import static de.solnotor.bpc.test.AuthServices.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationData;
import de.solnotor.bpc.test.AuthServices;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The rules of the client session manager: the non-hijackable id stands for a session without
 * being one; a removed session is logged out at the identity provider only when asked, and its
 * removal is announced; the identity provider checker removes the expired sessions and those the
 * provider rejects, of the provider's own sessions only; a notification event reaches the websockets
 * of its recipients only.
 */
class ClientSessionManagerImplTest {

    /**
     * One hour ahead, computed once at class load, so sessions created with it stay unexpired for
     * the whole test run.
     */
    private static final Date LATER = new Date(System.currentTimeMillis() + 3_600_000);

    private AuthServices services;
    private ClientSessionManagerImpl manager;
    /**
     * Receives the first argument of each logout call; the assertions show these are session ids.
     */
    private final List<String> loggedOut = new CopyOnWriteArrayList<>();
    private final List<Object> removedEvents = new CopyOnWriteArrayList<>();

    /** Owns the sessions whose id does not start with "foreign", rejects those starting with "rejected". */
    private final IdentityProvider identityProvider = AuthServices.proxy(IdentityProvider.class, (p, method, args) -> switch (method.getName()) {
        // The checker only touches sessions the provider owns. "foreign-expired" is not owned, so
        // it survives although it has expired.
        case "isOwner" -> !((UserSession) args[0]).getSessionId().startsWith("foreign");
        // Returning null means the provider rejects the session; returning the session itself
        // keeps it.
        case "checkSession" -> ((UserSession) args[0]).getSessionId().startsWith("rejected") ? null : args[0];
        case "logout" -> loggedOut.add((String) args[0]);
        default -> null;
    });

    @BeforeEach
    void start() throws Exception {
        services = new AuthServices();
        manager = services.sessions;
        // Stores the "SessionId" property of every removal event; the set comparison later ignores
        // the order of arrival.
        EventHandler handler = event -> removedEvents.add(event.getProperty("SessionId"));
        // Registered before any session is added, so no removal goes unrecorded. The Hashtable is
        // needed because registerService takes a Dictionary.
        services.context.registerService(EventHandler.class, handler, new java.util.Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/core/auth/sessionRemoved")));
    }

    @AfterEach
    void stop() throws Exception {
        services.close();
    }

    @Test
    void nonHijackableIdLeadsToTheSessionButDoesNotSignIn() throws Exception {
        UserSession user = session("s1", LATER);
        manager.addSession("s1", user);
        manager.addSession("s2", session("s2", LATER));

        ClientSession clientSession = manager.getAllSessions().stream().filter(s -> s.getSessionId().equals("s1")).findFirst().orElseThrow();
        String nonHijackable = clientSession.getNonHijackableSessionId();
        // The non-hijackable id differs from the real id, and each of the two sessions gets its
        // own.
        assertNotEquals("s1", nonHijackable);
        assertEquals(2, manager.getAllSessions().stream().map(ClientSession::getNonHijackableSessionId).distinct().count());
        // It maps back to the real id, but a request carrying it as the session id finds no user
        // and it is not a session of its own.
        assertEquals("s1", manager.getSessionIdFromNonHijackableSessionId(nonHijackable));
        assertSame(user, manager.getUserSession(request("GET", "10.0.0.1", "s1")));
        assertNull(manager.getUserSession(request("GET", "10.0.0.1", nonHijackable)));
        assertFalse(manager.existsSession(nonHijackable));
    }

    @Test
    void removedSessionIsLoggedOutAtTheIdentityProviderOnlyWhenAsked() throws Exception {
        for (String id : List.of("quiet", "told", "all1", "all2")) {
            manager.addSession(id, session(id, LATER));
        }
        // false removes the session without a logout; true also logs it out at the given provider.
        manager.removeSession("quiet", false, identityProvider);
        manager.removeSession("told", true, identityProvider);
        assertEquals(List.of("told"), loggedOut);
        // Logs out the two remaining sessions as well, which leaves three logouts in total.
        manager.removeAllSessions(true, identityProvider);

        assertEquals(0, manager.getSessionCount());
        assertEquals(Set.of("told", "all1", "all2"), Set.copyOf(loggedOut));
        // Removal events arrive asynchronously, and all four removals emit one, including the
        // quiet one.
        awaitRemovedEvents(4);
        assertEquals(Set.of("quiet", "told", "all1", "all2"), Set.copyOf(removedEvents));
    }

    @Test
    void checkerRemovesExpiredAndRejectedSessionsOfItsIdentityProvider() throws Exception {
        // One second in the past, so the checker treats these sessions as expired.
        Date past = new Date(System.currentTimeMillis() - 1000);
        manager.addSession("valid", session("valid", LATER));
        manager.addSession("expired", session("expired", past));
        manager.addSession("rejected", session("rejected", LATER));
        manager.addSession("foreign-expired", session("foreign-expired", past));
        // The checker finds the provider through the services, so the provider must be set before
        // check runs.
        services.useIdentityProvider(identityProvider);

        // Run directly instead of waiting for a scheduled check.
        new IdentityProviderChecker(services.coreModule).check();

        Set<String> left = manager.getAllSessions().stream().map(ClientSession::getSessionId).collect(Collectors.toCollection(TreeSet::new));
        // Expired and rejected owned sessions are removed and logged out. The valid one stays, and
        // so does the foreign one despite having expired.
        assertEquals(Set.of("foreign-expired", "valid"), left);
        assertEquals(Set.of("expired", "rejected"), Set.copyOf(loggedOut));
    }

    @Test
    void aNotificationReachesTheWebsocketsOfItsRecipientOnly() throws Exception {
        Map<String, List<String>> received = new java.util.HashMap<>();
        for (String id : List.of("a", "b")) {
            List<String> messages = new CopyOnWriteArrayList<>();
            received.put(id, messages);
            // the notifications only (sessionAdded goes to all)
            RemoteEndpoint remote = AuthServices.proxy(RemoteEndpoint.class, (p, m, args) -> {
                if (((String) args[0]).contains("notificationAdded")) {
                    messages.add((String) args[0]);
                }
                return CompletableFuture.completedFuture(null);
            });
            // The same id is registered twice: first with the user session, then with the
            // websocket session whose remote collects messages.
            manager.addSession(id, session(id, LATER));
            manager.addSession(id, AuthServices.proxy(Session.class, (p, m, args) -> switch (m.getName()) {
                case "isOpen" -> true;
                case "getRemote" -> remote;
                default -> null;
            }));
        }
        // Built on the same bundle context, so its events reach the manager's handler.
        EventManagerImpl events = new EventManagerImpl(services.context);
        for (String recipient : List.of("user-a", "user-b")) {
            NotificationData data = new NotificationData();
            data.setRecipientsType(Notification.RECIPIENTS_TYPE_USER);
            data.setRecipients(List.of(recipient));
            // Two notifications, each naming a single user as recipient. Session a must get only
            // the one for "user-a", and session b only the one for "user-b".
            events.fireEvent("de/solnotor/bpc/core/notification/notificationAdded", "notification", new Notification.Builder(data).build());
        }
        // Waits until both sessions have received something, or about 5 s have passed.
        for (int i = 0; i < 50 && (received.get("a").isEmpty() || received.get("b").isEmpty()); i++) {
            Thread.sleep(100);
        }
        // the events reach the handler in order: b's single message proves a's passed it by
        assertEquals(1, received.get("a").size());
        assertEquals(1, received.get("b").size());
        assertTrue(received.get("a").get(0).contains("\"user-a\""), received.get("a").toString());
        assertTrue(received.get("b").get(0).contains("\"user-b\""), received.get("b").toString());
    }

    /**
     * Returns once count events are recorded or after about 5 s, without failing; the assertion
     * that follows reports any shortfall.
     */
    private void awaitRemovedEvents(int count) throws InterruptedException {
        for (int i = 0; i < 50 && removedEvents.size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
