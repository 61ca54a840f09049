/*
 * End-to-end checks of what a signed-in user and the session admin can do with sessions, all
 * through AuthClient. send() and get() carry the client's session, and keepToken() takes over the
 * new CSRF token a response brings. Every test makes its own signed-in client. The tests that
 * change shared state (the admin password, the user self-service URL) undo it in finally, so later
 * tests still sign in.
 */
package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What a signed-in user and the session admin do with sessions: delete all or one (by the
 * non-hijackable id the status shows), switch the tenant, set the language, change the password in
 * the Karaf realm, and the password reset forwarded to the user self service.
 */
class SessionsTest {

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void adminDeletesAllSessionsAndOneByItsNonHijackableId() throws Exception {
        AuthClient admin = AuthClient.admin();
        // Deleting all sessions includes the caller's own, so the next session check on the same
        // client gets 401.
        assertEquals(200, admin.send("DELETE", "authentication/sessions/all", null).statusCode());
        assertEquals(401, admin.get("authentication").statusCode());

        // After the delete-all, this fresh sign-in must be the only session in the status.
        admin = AuthClient.admin();
        JsonNode sessions = json(admin.get("status")).path("activeSessions").path("sessions");
        assertEquals(1, sessions.size(), sessions.toString());
        // The session is deleted by the id the status lists, not by the cookie value.
        String id = sessions.get(0).path("id").asText();
        assertEquals(200, admin.send("DELETE", "authentication/sessions/" + id, null).statusCode());
        assertEquals(401, admin.get("authentication").statusCode());
    }

    @Test
    void tenantAndLanguageOfTheSession() throws Exception {
        AuthClient admin = AuthClient.admin();
        String oldToken = admin.csrfToken;
        // Switching the tenant issues a new CSRF token. keepToken() stores it, or every later call
        // from this client would fail the token check.
        HttpResponse<String> tenant = admin.keepToken(admin.send("PUT", "authentication", "tenantname=admingroup"));
        assertEquals(200, tenant.statusCode(), tenant.body());
        assertEquals("[admingroup]", AuthClient.names(json(tenant).path("organisations")).toString());
        assertNotEquals(oldToken, admin.csrfToken);

        // The locale is a path segment and needs no body. The next session check reports it under
        // customData.locale.
        assertEquals(200, admin.send("PUT", "authentication/language/fr", null).statusCode());
        assertEquals("fr", json(admin.get("authentication")).path("customData").path("locale").asText());
    }

    @Test
    void passwordChangeInTheKarafRealm() throws Exception {
        AuthClient admin = AuthClient.admin();
        String change = "username=bpcadmin&oldPassword=BpcAdmin1&newPassword=Changed2";
        assertEquals(200, admin.send("POST", "authentication/changepassword", change).statusCode());
        try {
            // A fresh client with the old password is refused with 500, the same status a wrong
            // password gets at sign-in.
            assertEquals(500, new AuthClient().signIn("bpcadmin", "BpcAdmin1").statusCode());
            assertEquals(200, admin.signIn("bpcadmin", "Changed2").statusCode());
        } finally {
            // Restoring in finally keeps the original password for the other tests even when an
            // assertion above fails.
            admin.send("POST", "authentication/changepassword", "username=bpcadmin&oldPassword=Changed2&newPassword=BpcAdmin1");
        }
        AuthClient.admin();
    }

    @Test
    void resetIsForwardedToTheUserSelfService() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which getAddress() reads back when the URL is
        // configured.
        HttpServer selfService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the raw request body and answers 202 with a JSON body. The test then
        // checks that the program returns both unchanged.
        selfService.createContext("/uss", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"reset\":\"mailed\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(202, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        selfService.start();
        AuthClient admin = AuthClient.admin();
        try {
            admin.configure("idp_karaf", "identityProvider_ussUrl", "text", "http://127.0.0.1:" + selfService.getAddress().getPort() + "/uss");
            // The reset is sent from a client that is not signed in.
            HttpResponse<String> reset = new AuthClient().send("POST", "authentication/reset", "username=sampleuser");
            assertEquals(202, reset.statusCode());
            assertEquals("{\"reset\":\"mailed\"}", reset.body());
            assertEquals("username=sampleuser", received.get());
        } finally {
            // Setting null clears the self-service URL again for the other tests.
            admin.configure("idp_karaf", "identityProvider_ussUrl", "text", null);
            selfService.stop(0);
        }
    }
}
