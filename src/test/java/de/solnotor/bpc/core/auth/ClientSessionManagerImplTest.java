package de.solnotor.bpc.core.auth;

import static de.solnotor.bpc.test.AuthServices.request;
import static de.solnotor.bpc.test.AuthServices.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.test.AuthServices;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The rules of the client session manager: the non-hijackable id stands for a session without
 * being one; a removed session is logged out at the identity provider only when asked, and its
 * removal is announced; the identity provider checker removes the expired sessions and those the
 * provider rejects, of the provider's own sessions only.
 */
class ClientSessionManagerImplTest {

    private static final Date LATER = new Date(System.currentTimeMillis() + 3_600_000);

    private AuthServices services;
    private ClientSessionManagerImpl manager;
    private final List<String> loggedOut = new CopyOnWriteArrayList<>();
    private final List<Object> removedEvents = new CopyOnWriteArrayList<>();

    /** Owns the sessions whose id does not start with "foreign", rejects those starting with "rejected". */
    private final IdentityProvider identityProvider = AuthServices.proxy(IdentityProvider.class, (p, method, args) -> switch (method.getName()) {
        case "isOwner" -> !((UserSession) args[0]).getSessionId().startsWith("foreign");
        case "checkSession" -> ((UserSession) args[0]).getSessionId().startsWith("rejected") ? null : args[0];
        case "logout" -> loggedOut.add((String) args[0]);
        default -> null;
    });

    @BeforeEach
    void start() throws Exception {
        services = new AuthServices();
        manager = services.sessions;
        EventHandler handler = event -> removedEvents.add(event.getProperty("SessionId"));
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
        assertNotEquals("s1", nonHijackable);
        assertEquals(2, manager.getAllSessions().stream().map(ClientSession::getNonHijackableSessionId).distinct().count());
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
        manager.removeSession("quiet", false, identityProvider);
        manager.removeSession("told", true, identityProvider);
        assertEquals(List.of("told"), loggedOut);
        manager.removeAllSessions(true, identityProvider);

        assertEquals(0, manager.getSessionCount());
        assertEquals(Set.of("told", "all1", "all2"), Set.copyOf(loggedOut));
        awaitRemovedEvents(4);
        assertEquals(Set.of("quiet", "told", "all1", "all2"), Set.copyOf(removedEvents));
    }

    @Test
    void checkerRemovesExpiredAndRejectedSessionsOfItsIdentityProvider() throws Exception {
        Date past = new Date(System.currentTimeMillis() - 1000);
        manager.addSession("valid", session("valid", LATER));
        manager.addSession("expired", session("expired", past));
        manager.addSession("rejected", session("rejected", LATER));
        manager.addSession("foreign-expired", session("foreign-expired", past));
        services.useIdentityProvider(identityProvider);

        new IdentityProviderChecker(services.coreModule).check();

        Set<String> left = manager.getAllSessions().stream().map(ClientSession::getSessionId).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(Set.of("foreign-expired", "valid"), left);
        assertEquals(Set.of("expired", "rejected"), Set.copyOf(loggedOut));
    }

    private void awaitRemovedEvents(int count) throws InterruptedException {
        for (int i = 0; i < 50 && removedEvents.size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
