/*
 * End-to-end tests that switch the running program to one outside identity provider after another
 * and check what a user gets through it. For inubit these are sign-in, the shared server session,
 * directory reads in the Karaf console and sign-out. For OIDC they are the code flow, token
 * renewal, the end-session redirect and single-use state; for Keycloak, the language stored at the
 * provider and impersonation. Each test configures the shared instance name, activates it, signs
 * in, and always puts idp_karaf back in a finally block. BROWSER stands in for a browser
 * throughout.
 */
package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.error;
import static de.solnotor.bpc.e2e.AuthClient.eventually;
import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.stubs.inubit.InubitStub;
import de.solnotor.bpc.stubs.oidc.OidcStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through identity providers outside the program, each started here on a free port and
 * set up through the configuration endpoint as a backend connection that _core points at; idp_karaf
 * is put back at the end. The users of the stand-ins hold bpcadmin: without a licence no other
 * user gets in.
 */
class ExternalIdentityProvidersTest {

    /**
     * Every test writes its settings under this one instance name, so the tests do not depend on
     * each other's leftovers: each configure call replaces the settings and each finally block
     * restores the Karaf provider.
     */
    private static final String INSTANCE = "idp_e2e_external";
    /**
     * A client from newHttpClient does not follow redirects and keeps no cookies, so the tests can
     * read each Location header themselves, as a browser step would.
     */
    private static final HttpClient BROWSER = HttpClient.newHttpClient();

    @BeforeAll
    static void startProgram() {
        // Static and run once, so the program is already up for every test in the class.
        BpcProgram.start();
    }

    @Test
    void inubitRealmSignInSessionCheckSignOutAndDirectoryReads() throws Exception {
        try (InubitStub inubit = InubitStub.start(0, List.of(
                InubitStub.User.parse("ianna:Anna1:bpcadmin,reader:acme,beta:readAll:Anna:Berg:anna@example.org"),
                InubitStub.User.parse("bob:Bob1:reader:acme")))) {
            // The inner finally runs before try-with-resources closes the stub, so the program is
            // switched back while the stub still answers.
            try {
                AuthClient admin = AuthClient.admin();
                admin.configure(INSTANCE, "module_name", "text", "e2e inubit", "identityProvider", "text", "inubit",
                        "identityProvider_inubit_url", "text", inubit.getUrl());
                admin.useIdentityProvider(INSTANCE);

                AuthClient user = new AuthClient();
                // Retried, because the newly activated provider may not accept sign-ins at once.
                eventually(() -> user.signIn("ianna", "Anna1").statusCode() == 200);
                JsonNode session = json(user.get("authentication"));
                // The three fields are joined so that one assertion checks them against the values
                // parsed from the user line above.
                assertEquals("Anna Berg anna@example.org", session.path("firstName").asText() + " " + session.path("lastName").asText()
                        + " " + session.path("email").asText(), "the user from the directory");
                assertEquals("[readAll]", AuthClient.names(session.path("rights")).toString());
                // The first cookie of the signed-in client is taken as the session id and looked
                // up at the stub; a 200 there means the stub knows the program's session.
                String serverSession = inubit.getUrl() + "?action=getSession&sessionId=" + user.cookies.getCookieStore().getCookies().get(0).getValue();
                assertEquals(200, BpcProgram.get(serverSession).statusCode(), "the BPC session is the server's");

                // the Karaf console reads users, their roles and the groups through the realm's backing engine
                String directory = BpcProgram.karafCommands("jaas:realm-manage --realm inubit\njaas:user-list\njaas:group-list");
                // (?s) lets . cross line breaks, so the pattern spans the whole table: an ianna
                // row with an empty middle column and bpcadmin, then a bob row with reader, then
                // beta from the group list, in that order.
                assertTrue(directory.matches("(?s).*ianna\\s*\\|\\s*\\|\\s*bpcadmin.*bob\\s*\\|\\s*\\|\\s*reader.*beta.*"), directory);
                assertTrue(directory.contains("acme"), directory);

                assertEquals(200, user.send("DELETE", "authentication", null).statusCode());
                // The same lookup as above, now 404, shows that signing out of the program also
                // ended the session at the stub.
                assertEquals(404, BpcProgram.get(serverSession).statusCode(), "signed out at the server");
            } finally {
                AuthClient.restoreKarafIdentityProvider(INSTANCE);
            }
        }
    }

    @Test
    void oidcCodeFlowRefreshAndSignOut() throws Exception {
        try (OidcStub oidc = startOidc()) {
            try {
                useOidc(oidc, "oidc");
                AuthClient user = signIn(oidc, "olga", "Olga1");

                // the access token lives 10 s, less than the 15 s before expiry when the program renews it
                int refreshes = oidc.getRefreshGrantCount();
                // This request is what triggers the renewal, since a 10 s token is already inside
                // the 15 s window; the counter read just before makes the check independent of
                // earlier refreshes.
                assertEquals(200, user.get("authentication").statusCode());
                assertTrue(oidc.getRefreshGrantCount() > refreshes, "tokens refreshed");

                HttpResponse<String> signOut = user.send("DELETE", "authentication", null);
                // 205 carries a Location to the provider's end-session endpoint rather than a
                // body.
                assertEquals(205, signOut.statusCode());
                String endSession = signOut.headers().firstValue("Location").orElse("");
                assertTrue(endSession.startsWith(oidc.getIssuer() + "/protocol/openid-connect/logout?"), endSession);
                HttpResponse<String> atProvider = BROWSER.send(HttpRequest.newBuilder(URI.create(endSession)).build(), HttpResponse.BodyHandlers.ofString());
                // The provider sends the browser on to the postLogoutRedirectUri configured in
                // useOidc.
                assertEquals("http://127.0.0.1/signed-out", atProvider.headers().firstValue("Location").orElse(""));
                assertEquals(401, user.get("authentication").statusCode());

                // the state of an authorization request answers once: a second code for it signs nobody in
                String authorization = URI.create(json(user.get("configuration/init")).path("login_redirectUrl").asText()).getRawQuery();
                assertEquals(200, new AuthClient().get(postLoginForm(oidc, authorization, "olga", "Olga1")).statusCode());
                assertEquals(401, new AuthClient().get(postLoginForm(oidc, authorization, "bob", "Bob1")).statusCode());
            } finally {
                AuthClient.restoreKarafIdentityProvider(INSTANCE);
            }
        }
    }

    @Test
    void keycloakLanguageUserInfoByTokenAndImpersonation() throws Exception {
        try (OidcStub keycloak = startOidc()) {
            try {
                useOidc(keycloak, "keycloak");
                AuthClient olga = signIn(keycloak, "olga", "Olga1");
                // Set through the program; the user info below, read with a token fetched
                // independently of the program, shows that the provider now holds fr.
                assertEquals(200, olga.send("PUT", "authentication/language/fr", null).statusCode());

                // the user info of an access token of olga's own: the language set above is now Keycloak's
                HttpResponse<String> info = olga.send("POST", "authentication/user/info/bearer/token",
                        AuthClient.form(Map.of("accessToken", accessToken(keycloak, "olga", "Olga1"))));
                assertEquals(200, info.statusCode(), info.body());
                assertEquals("olga fr", json(info).path("loginName").asText() + " " + json(info).path("customData").path("locale").asText());

                // The client keeps the token of this answer; the language change that follows is
                // refused with the impersonator error, while olga's own change above went through.
                HttpResponse<String> bob = olga.keepToken(olga.send("POST", "authentication/bob/impersonate", null));
                assertEquals(200, bob.statusCode(), bob.body());
                assertEquals("bob olga", json(bob).path("loginName").asText() + " " + json(bob).path("customData").path("impersonator").path("username").asText());
                HttpResponse<String> language = olga.send("PUT", "authentication/language/de", null);
                assertEquals("IDENTITY_PROVIDER_FORBIDDEN CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_LANGUAGE_AS_IMPERSONATOR", error(language));
            } finally {
                AuthClient.restoreKarafIdentityProvider(INSTANCE);
            }
        }
    }

    @Test
    void aProviderThatCannotBeMadeGivesWayToTheKarafOne() throws Exception {
        try {
            AuthClient admin = AuthClient.admin();
            // an oidc connection without its settings
            admin.configure(INSTANCE, "module_name", "text", "e2e oidc unset", "identityProvider", "text", "oidc");
            admin.useIdentityProvider(INSTANCE);

            // the sessions of the provider before end with it
            eventually(() -> admin.get("authentication").statusCode() == 401);
            // A fresh client signs in with Karaf credentials, showing the Karaf provider took over
            // from the broken one.
            assertEquals(200, new AuthClient().signIn("bpcadmin", "BpcAdmin1").statusCode());
        } finally {
            AuthClient.restoreKarafIdentityProvider(INSTANCE);
        }
    }

    private static OidcStub startOidc() throws Exception {
        // Port 0 picks a free port; the client id bpc and secret bpc-secret must match useOidc and
        // the Basic header in accessToken; 10 is the 10 s access token lifetime relied on in the
        // refresh test.
        return OidcStub.start(new OidcStub.Settings(0, "bpc", "bpc", "bpc-secret", 10, 1800), List.of(
                OidcStub.User.parse("olga:Olga1:bpcadmin,realm-admin,IDENTITY_MANAGER_ADMIN,USER_ADMIN:acme,beta:readAll:Olga:Ott:olga@example.org"),
                OidcStub.User.parse("bob:Bob1:bpcadmin:acme")));
    }

    /** An identity_provider instance of the kind (oidc, keycloak) for the stand-in, made the program's. */
    private static void useOidc(OidcStub stub, String kind) throws Exception {
        AuthClient admin = AuthClient.admin();
        // Each URI setting is a list of pattern and URI pairs; the single pattern .* lets one
        // entry serve every request URL.
        admin.configure(INSTANCE, "module_name", "text", "e2e " + kind, "identityProvider", "text", kind,
                "identityProvider_oidc_clientId", "text", "bpc", "identityProvider_oidc_clientSecret", "password", "bpc-secret",
                "identityProvider_oidc_scope", "text", "openid profile email",
                "identityProvider_oidc_claimNameRoles", "text", "realm_access.roles",
                "identityProvider_oidc_claimNameOrganisations", "text", "organisations",
                "identityProvider_oidc_claimNameRights", "text", "rights",
                "identityProvider_oidc_metadataDiscoveryUri", "json", List.of(Map.of("pattern", ".*", "uri", stub.getDiscoveryUrl())),
                "identityProvider_oidc_postAuthenticationRedirectUri", "json", List.of(Map.of("pattern", ".*", "uri", AuthClient.CORE + "authentication")),
                "identityProvider_oidc_postLogoutRedirectUri", "json", List.of(Map.of("pattern", ".*", "uri", "http://127.0.0.1/signed-out")));
        admin.useIdentityProvider(INSTANCE);
    }

    /**
     * The browser's code flow: the authorization URL the program hands out, the provider's login
     * form posted, and back to the program with code and state.
     */
    private static AuthClient signIn(OidcStub stub, String user, String password) throws Exception {
        AuthClient client = new AuthClient();
        // Polled until the program offers a login redirect, that is, until the OIDC provider is
        // active.
        eventually(() -> json(client.get("configuration/init")).has("login_redirectUrl"));
        URI authorize = URI.create(json(client.get("configuration/init")).path("login_redirectUrl").asText());
        // Only checks that the authorization URL reaches the stub's login form; the form itself is
        // posted by postLoginForm.
        String loginForm = BROWSER.send(HttpRequest.newBuilder(authorize).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(loginForm.contains("<form id=\"login\""), loginForm);
        // The raw query of the authorization URL (client, redirect URI and state) goes along with
        // the credentials, as the form would carry it.
        String backToProgram = postLoginForm(stub, authorize.getRawQuery(), user, password);
        // Following the provider's redirect back to the program completes the sign-in; the client
        // keeps the token of this answer.
        HttpResponse<String> signedIn = client.keepToken(client.get(backToProgram));
        assertEquals(200, signedIn.statusCode(), signedIn.body());
        assertEquals(user, json(signedIn).path("loginName").asText());
        return client;
    }

    /** Posts the login form of the provider; its redirect. */
    private static String postLoginForm(OidcStub stub, String authorizationQuery, String user, String password) throws Exception {
        HttpRequest login = HttpRequest.newBuilder(URI.create(stub.getIssuer() + "/protocol/openid-connect/auth"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(authorizationQuery + "&" + AuthClient.form(Map.of("username", user, "password", password)))).build();
        // Throws NoSuchElementException when the stub answers without a redirect.
        return BROWSER.send(login, HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").orElseThrow();
    }

    /** An access token the provider issues to the client bpc for the user (code flow done by the test). */
    private static String accessToken(OidcStub stub, String user, String password) throws Exception {
        String redirect = "http://127.0.0.1/e2e";
        // The code flow runs without the program; the same redirect URI has to be sent again in
        // the token request.
        String code = postLoginForm(stub, AuthClient.form(Map.of("client_id", "bpc", "response_type", "code", "scope", "openid", "redirect_uri", redirect)), user, password)
                .replaceAll(".*[?&]code=([^&]+).*", "$1");
        HttpRequest token = HttpRequest.newBuilder(URI.create(stub.getIssuer() + "/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bpc:bpc-secret".getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString(AuthClient.form(Map.of("grant_type", "authorization_code", "code", code, "redirect_uri", redirect)))).build();
        // path on a missing field gives a missing node, whose asText is "", so a failed token
        // request yields an empty token rather than an exception.
        return AuthClient.JSON.readTree(BROWSER.send(token, HttpResponse.BodyHandlers.ofString()).body()).path("access_token").asText();
    }
}
