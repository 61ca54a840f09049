/*
 * End-to-end checks of sign-in through the Karaf realm, the session check and sign-out, all
 * through AuthClient. AuthClient keeps the session cookie and the CSRF token between calls. IP
 * pinning is switched on for one test through a Karaf configuration property and deleted in
 * finally. The last test shows the concurrent-user limit that applies without a licence.
 */
package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.error;
import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the Karaf realm, the session check and the sign-out, with the session cookie,
 * the CSRF token and the IP pinning the invoker applies, and the licence's concurrent-user limit
 * (no licence: only bpcadmin, displacing another bpcadmin session).
 */
class SignInTest {

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void signInCheckAndSignOutWithCookieAndCsrfToken() throws Exception {
        AuthClient client = new AuthClient();
        HttpResponse<String> signIn = client.signIn("bpcadmin", "BpcAdmin1");
        assertEquals(200, signIn.statusCode(), signIn.body());
        // The session cookie is named BPC_J_S. The headers are printed if the assertion fails.
        assertTrue(signIn.headers().firstValue("Set-Cookie").orElse("").startsWith("BPC_J_S="), signIn.headers().toString());
        assertNotNull(client.csrfToken);

        HttpResponse<String> check = client.get("authentication");
        assertEquals(200, check.statusCode());
        assertEquals("bpcadmin", json(check).path("loginName").asText());

        // Removing the token shows that a state-changing PUT is refused with 401 and
        // AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED. The token is put back so the sign-out below
        // passes the check.
        String token = client.csrfToken;
        client.csrfToken = null;
        HttpResponse<String> withoutToken = client.send("PUT", "authentication", "tenantname=admingroup");
        assertEquals("401 AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED", withoutToken.statusCode() + " " + json(withoutToken).path("error").path("name").asText());
        client.csrfToken = token;

        HttpResponse<String> signOut = client.send("DELETE", "authentication", null);
        assertEquals(200, signOut.statusCode());
        // After sign-out the same cookie no longer identifies a session.
        assertEquals(401, client.get("authentication").statusCode());
    }

    @Test
    void sessionIsPinnedToTheClientAddress() throws Exception {
        // From now on the client address is read from the X-Client-IP header. The same request can
        // therefore claim different addresses.
        BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core ipPinningCheckHttpHeaderName X-Client-IP");
        try {
            AuthClient client = new AuthClient();
            // signed in from 10.0.0.1 and back from there (GET status has the check too)
            AuthClient.eventually(() -> client.signIn("bpcadmin", "BpcAdmin1", "X-Client-IP", "10.0.0.1").statusCode() == 200
                    && json(client.get("status", "X-Client-IP", "10.0.0.1")).toString().contains("\"ipAddress\":\"10.0.0.1\""));
            HttpResponse<String> elsewhere = client.send("DELETE", "authentication", null, "X-Client-IP", "10.0.0.2");
            assertEquals("AUTHENTICATION_IP_PINNING_CHECK_FAILED", json(elsewhere).path("error").path("name").asText(), elsewhere.body());
            assertTrue(elsewhere.headers().firstValue("Set-Cookie").orElse("").contains("Max-Age=0"), elsewhere.headers().toString());
        } finally {
            // The property is deleted so that later tests run without pinning.
            BpcProgram.karafCommands("config:property-delete -p de.solnotor.bpc.core ipPinningCheckHttpHeaderName");
        }
    }

    @Test
    void wrongPasswordAndEmptyUserNameAreRefused() throws Exception {
        // An empty user name is refused just like a wrong password. error() returns the error name
        // and the cause together in one string.
        for (String user : new String[] {"bpcadmin", ""}) {
            HttpResponse<String> refused = new AuthClient().signIn(user, "wrong");
            assertEquals(500, refused.statusCode());
            assertEquals("AUTHENTICATION_LOGIN_FAILED CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", error(refused));
        }
    }

    @Test
    void concurrentUserLimitAdmitsOnlyBpcadminWhoDisplacesAnotherAdmin() throws Exception {
        AuthClient first = AuthClient.admin();
        // Without a licence only bpcadmin is admitted, so sampleuser gets 403 while an admin
        // session exists.
        HttpResponse<String> sampleuser = new AuthClient().signIn("sampleuser", "SampleUser1");
        assertEquals(403, sampleuser.statusCode());
        assertEquals("AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED", error(sampleuser));

        // A second admin sign-in displaces the first session: the first client gets 401 and the
        // second keeps access.
        AuthClient second = AuthClient.admin();
        assertEquals(401, first.get("authentication").statusCode());
        assertEquals(200, second.get("authentication").statusCode());
    }
}
