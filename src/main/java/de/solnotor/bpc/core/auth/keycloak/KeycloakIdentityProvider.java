package de.solnotor.bpc.core.auth.keycloak;

import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * OpenID Connect identity provider for Keycloak. On top of the OIDC code flow it uses Keycloak's
 * own interfaces, all derived from the issuer of the provider metadata
 * ({server}/realms/{realm}):
 * <ul>
 * <li>impersonation: the admin REST API ({server}/admin/realms/{realm}/users...) called with the
 * impersonator's access token, followed by a code flow (prompt=none) in the impersonated user's
 * new Keycloak session;</li>
 * <li>the user's language: the attribute "locale" of the account REST API ({issuer}/account),
 * called with the user's own access token;</li>
 * <li>profile, password and one-time-password pages: authorization requests with Keycloak's
 * application-initiated action parameter kc_action.</li>
 * </ul>
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakIdentityProvider.class);

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private static final String REALMS_PATH = "/realms/";

    private final ClientID clientID;

    private final String scope;

    public KeycloakIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration,
        int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        super(bundleContext, configuration, sessionExpirationMinutes);
        this.clientID = new ClientID(configuration.getOidcClientId());
        this.scope = configuration.getOidcScope();
    }

    /**
     * Besides the checks of the OIDC provider (the metadata was fetched when this provider was
     * built), every configured issuer must be a Keycloak realm URL, because the Keycloak interfaces
     * are derived from it.
     */
    @Override
    public void performConnectionTest() throws ConnectionTestException {
        super.performConnectionTest();
        for (OIDCProviderMetadata metadata : providerMetadata.getAllOIDCProviderMetadata()) {
            String issuer = metadata.getIssuer().getValue();
            if (!issuer.contains(REALMS_PATH)) {
                throw new ConnectionTestException("The issuer '${issuer}' is not a Keycloak realm URL ({server}/realms/{realm}).",
                        MapUtil.mapOf("issuer", issuer));
            }
        }
    }

    /**
     * @return the Keycloak page where the user updates the profile, reached through an
     *         authorization request, so the browser comes back logged in
     */
    public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {
        return createRequiredActionUrl(requestUrl, "UPDATE_PROFILE");
    }

    /**
     * @return the Keycloak page where the user changes the password
     */
    public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {
        return createRequiredActionUrl(requestUrl, "UPDATE_PASSWORD");
    }

    /**
     * @return the Keycloak page where the user sets up a one-time password (TOTP)
     */
    public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {
        return createRequiredActionUrl(requestUrl, "CONFIGURE_TOTP");
    }

    /**
     * The normal authorization request (a state of its own, the client and redirect URI of the
     * login) plus kc_action, so the answer is handled like a login.
     */
    private String createRequiredActionUrl(String requestUrl, String action) throws IdentityProviderException {
        URI authenticationRequestURI = createAuthenticationRequestURI(requestUrl);
        String separator = (authenticationRequestURI.getRawQuery() == null) ? "?" : "&";
        return authenticationRequestURI + separator + "kc_action=" + action;
    }

    /**
     * Sets the Keycloak user attribute "locale" of the session's user through the account REST API
     * with the session's own access token.
     *
     * @param loginName the login name of the session's user (only logged; the account API changes
     *                  the user the token belongs to)
     */
    public void updateUserLanguage(UserSession userSession, String loginName, String lang) throws IdentityProviderException {
        LOGGER.info("updateUserLanguage userSession=..., loginName={}, lang={}", loginName, lang);
        OIDCProviderMetadata metadata = getProviderMetadata(userSession);
        AccessToken accessToken = getAccessToken(userSession);
        URI accountUri = URI.create(metadata.getIssuer().getValue() + "/account");
        HttpClient client = newHttpClient();

        HttpResponse<String> getResponse = send(client, HttpRequest.newBuilder(accountUri)
                .header("Authorization", accessToken.toAuthorizationHeader())
                .header("Accept", "application/json")
                .GET());
        checkAccountApiStatus(getResponse, accountUri);

        try {
            Map<String, Object> account = JsonUtil.getInstance().jsonStringAsMap(getResponse.body());
            Map<String, Object> attributes = MapUtil.getValueAsMap(account, "attributes", null);
            attributes = (attributes == null) ? new HashMap<>() : new HashMap<>(attributes);
            attributes.put("locale", List.of(lang));
            account.put("attributes", attributes);

            HttpResponse<String> postResponse = send(client, HttpRequest.newBuilder(accountUri)
                    .header("Authorization", accessToken.toAuthorizationHeader())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JsonUtil.getInstance().convertPojoToJsonString(account))));
            checkAccountApiStatus(postResponse, accountUri);
        } catch (IOException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "Invalid answer of the Keycloak account API: " + ex.getMessage(), ex);
        }
    }

    private static void checkAccountApiStatus(HttpResponse<String> response, URI uri) throws IdentityProviderException {
        int status = response.statusCode();
        if (status == 401 || status == 403) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                    "The Keycloak account API '${uri}' refused the call with HTTP status code ${statusCode}.",
                    MapUtil.mapOf("uri", uri.toString(), "statusCode", status));
        }
        checkSuccess(response, uri);
    }

    /**
     * Impersonates the user through Keycloak's impersonate endpoint. The call is made with the
     * impersonator's access token, so Keycloak checks the impersonator's roles (admin, realm-admin,
     * or manage-users and impersonation). Keycloak answers with the cookies of a new session of the
     * impersonated user, in which an authorization request without prompt (prompt=none) gets a
     * code for that user's tokens.
     *
     * @return a new session of the impersonated user; its access token carries the claim
     *         "impersonator"
     */
    public UserSession impersonateUser(UserSession impersonatorUserSession, HttpServletRequest request, String userName) throws IdentityProviderException {
        LOGGER.info("impersonateUser impersonatorUserSession=..., request=..., userName={}", userName);
        String requestUrl = request.getRequestURL().toString();
        OIDCProviderMetadata metadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        AccessToken accessToken = getAccessToken(impersonatorUserSession);
        String adminRealmUrl = getAdminRealmUrl(metadata);
        HttpClient client = newHttpClient();

        String userId = findUserId(client, adminRealmUrl, accessToken, userName);

        URI impersonationUri = URI.create(adminRealmUrl + "/users/" + encode(userId) + "/impersonation");
        HttpResponse<String> impersonationResponse = send(client, HttpRequest.newBuilder(impersonationUri)
                .header("Authorization", accessToken.toAuthorizationHeader())
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody()));
        if (impersonationResponse.statusCode() == 401 || impersonationResponse.statusCode() == 403) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_IMPERSONATE_NOT_ALLOWED,
                    "Keycloak refused the impersonation of the user '${user}' with HTTP status code ${statusCode}.",
                    MapUtil.mapOf("user", userName, "statusCode", impersonationResponse.statusCode()));
        }
        checkSuccess(impersonationResponse, impersonationUri);
        String cookies = getCookies(impersonationResponse);

        // The code flow in the new Keycloak session of the impersonated user
        URI redirectUri = getPostAuthenticationRedirectUri(requestUrl);
        State state = new State();
        AuthenticationRequest authenticationRequest = new AuthenticationRequest.Builder(
                new ResponseType(ResponseType.Value.CODE), Scope.parse(scope), clientID, redirectUri)
                .endpointURI(metadata.getAuthorizationEndpointURI())
                .state(state)
                .nonce(new Nonce())
                .prompt(new Prompt(Prompt.Type.NONE))
                .build();
        HttpRequest.Builder authorizationRequest = HttpRequest.newBuilder(authenticationRequest.toURI()).GET();
        if (!cookies.isEmpty()) {
            authorizationRequest.header("Cookie", cookies);
        }
        HttpResponse<String> authorizationResponse = send(client, authorizationRequest);
        String location = authorizationResponse.headers().firstValue("Location").orElse(null);
        if (location == null) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR,
                    "Keycloak did not redirect the authorization request of the impersonated user (HTTP status code ${statusCode}).",
                    MapUtil.mapOf("statusCode", authorizationResponse.statusCode()));
        }

        AuthorizationCodeGrant codeGrant;
        try {
            AuthenticationResponse authenticationResponse = AuthenticationResponseParser.parse(new URI(location));
            if (authenticationResponse instanceof AuthenticationErrorResponse errorResponse) {
                ErrorObject error = errorResponse.getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR,
                        "Auth response error: " + error.getCode() + " - " + error.getDescription());
            }
            AuthenticationSuccessResponse successResponse = (AuthenticationSuccessResponse) authenticationResponse;
            if (!state.equals(successResponse.getState())) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid");
            }
            codeGrant = new AuthorizationCodeGrant(successResponse.getAuthorizationCode(), redirectUri);
        } catch (ParseException | URISyntaxException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
                    "Failed to parse the authentication response.", ex);
        }

        OIDCTokenResponse tokenResponse = _fetchAccessToken(codeGrant, metadata);
        return createUserSession(tokenResponse, metadata);
    }

    /**
     * @return the Keycloak id of the user with exactly this user name
     */
    private String findUserId(HttpClient client, String adminRealmUrl, AccessToken accessToken, String userName) throws IdentityProviderException {
        URI usersUri = URI.create(adminRealmUrl + "/users?exact=true&username=" + encode(userName));
        HttpResponse<String> response = send(client, HttpRequest.newBuilder(usersUri)
                .header("Authorization", accessToken.toAuthorizationHeader())
                .header("Accept", "application/json")
                .GET());
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                    "The Keycloak admin API '${uri}' refused the call with HTTP status code ${statusCode}.",
                    MapUtil.mapOf("uri", usersUri.toString(), "statusCode", response.statusCode()));
        }
        checkSuccess(response, usersUri);
        try {
            for (Object user : JsonUtil.getInstance().jsonStringAsList(response.body())) {
                if (user instanceof Map<?, ?> userMap && userName.equalsIgnoreCase(String.valueOf(userMap.get("username")))) {
                    return String.valueOf(userMap.get("id"));
                }
            }
        } catch (IOException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "Invalid answer of the Keycloak admin API: " + ex.getMessage(), ex);
        }
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_USER_NOT_FOUND,
                "User '${user}' not found.", MapUtil.mapOf("user", userName));
    }

    /**
     * {server}/admin/realms/{realm} for the issuer {server}/realms/{realm}
     */
    private static String getAdminRealmUrl(OIDCProviderMetadata metadata) throws IdentityProviderException {
        String issuer = metadata.getIssuer().getValue();
        int index = issuer.lastIndexOf(REALMS_PATH);
        if (index < 0) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "The issuer '${issuer}' is not a Keycloak realm URL.", MapUtil.mapOf("issuer", issuer));
        }
        return issuer.substring(0, index) + "/admin" + issuer.substring(index);
    }

    private static OIDCProviderMetadata getProviderMetadata(UserSession userSession) throws IdentityProviderException {
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized (sensitiveCustomData) {
            Object metadata = sensitiveCustomData.get(OIDC_PROVIDER_METADATA);
            if (metadata instanceof OIDCProviderMetadata oidcProviderMetadata) {
                return oidcProviderMetadata;
            }
        }
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                "The user session does not belong to the Keycloak identity provider.");
    }

    private static AccessToken getAccessToken(UserSession userSession) throws IdentityProviderException {
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized (sensitiveCustomData) {
            Object accessToken = sensitiveCustomData.get(OIDC_ACCESS_TOKEN);
            if (accessToken instanceof AccessToken token) {
                return token;
            }
        }
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                "The user session holds no Keycloak access token.");
    }

    /**
     * The name=value pairs of the Set-Cookie headers, as one Cookie header value. Cookies being
     * deleted (empty value or Max-Age=0) are left out.
     */
    private static String getCookies(HttpResponse<?> response) {
        List<String> cookies = new ArrayList<>();
        for (String setCookie : response.headers().allValues("Set-Cookie")) {
            String[] parts = setCookie.split(";");
            String nameValue = parts[0].trim();
            int index = nameValue.indexOf('=');
            if (index <= 0 || index == nameValue.length() - 1) {
                continue;
            }
            boolean deleted = false;
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].trim().equalsIgnoreCase("Max-Age=0")) {
                    deleted = true;
                }
            }
            if (!deleted) {
                cookies.add(nameValue);
            }
        }
        return String.join("; ", cookies);
    }

    private static void checkSuccess(HttpResponse<String> response, URI uri) throws IdentityProviderException {
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "The Keycloak call '${uri}' failed with HTTP status code ${statusCode}.",
                    MapUtil.mapOf("uri", uri.toString(), "statusCode", response.statusCode()));
        }
    }

    /**
     * A client with the BPC trust store that does not follow redirects (the redirect of the
     * authorization request carries the code).
     */
    private static HttpClient newHttpClient() throws IdentityProviderException {
        try {
            return HttpClient.newBuilder()
                    .sslContext(BpcTrustStore.getInstance().getBpcSslContext())
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(TIMEOUT)
                    .build();
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR,
                    "Failed to use the BPC trust store.", ex);
        }
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder requestBuilder) throws IdentityProviderException {
        HttpRequest request = requestBuilder.timeout(TIMEOUT).build();
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NETWORK_ERROR,
                    "Failed to call Keycloak: " + request.method() + " " + request.uri(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NETWORK_ERROR,
                    "Interrupted while calling Keycloak: " + request.method() + " " + request.uri(), ex);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

}
