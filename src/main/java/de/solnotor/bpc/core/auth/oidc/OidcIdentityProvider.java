/*
 * Signs users in through an OpenID Connect provider with the authorization code flow, and turns
 * the provider's tokens and user info into user sessions. createAuthenticationRequestURI hands out
 * a redirect with a fresh state, kept in a map shared by all instances.
 * checkAuthenticationResponse consumes that state, trades the code for tokens at the token
 * endpoint, fetches the user info with the access token and builds the session. Roles,
 * organisations and rights come from configured claims of the user info, the access token and the
 * ID token, merged with what the fallback handler supplies. Tokens, their lifetimes and the
 * provider metadata are stored in the session's sensitive custom data, which the refresh methods
 * read under a lock on that map so they can renew tokens before they run out.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * OpenID Connect identity provider.
 * We use the Authorization Code Flow for OpenID Connect.
 */
public class OidcIdentityProvider
        implements UserFlowIdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(OidcIdentityProvider.class);

    public static final String CONFIG_KEY = "oidc";

    /**
     * Key in the session's non-sensitive custom data under which the user info is kept as a
     * serialized JWT: the provider's own JWT when it sent one, otherwise an unsigned one built
     * from the plain claims.
     */
    public static final String USER_INFO_JWT_KEY = "oidcUserInfoJWT";

    public static final String USER_ID_JWT_KEY = "oidcUserIdJWT";
    /**
     * Keys into the session's sensitive custom data, written by keepTokenResponseInUserSession and
     * createUserSession and read by the refresh, logout and session-update code; the values are
     * the token objects themselves, a millisecond timestamp and Number lifetimes in seconds.
     */
    public static final String OIDC_ACCESS_TOKEN = "oidc.accessToken";
    public static final String OIDC_TOKENS_REQUESTED_TIMESTAMP = "oidc.tokensRequestedTimestamp";
    public static final String OIDC_ID_TOKEN = "oidc.idToken";
    public static final String OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC = "oidc.accessTokenExpiresInSec";
    public static final String OIDC_REFRESH_TOKEN = "oidc.refreshToken";
    public static final String OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC = "oidc.refreshTokenExpiresInSec";
    public static final String CUSTOM_DATA_OIDC_USER_INFO = "oidc.userInfo";
    public static final String CUSTOM_DATA_OIDC_CLAIMS_SETS = "oidc.claimsSets";
    /**
     * The presence of this key in a session's sensitive data is what isOwner checks to recognise
     * sessions built by this provider; its value is the metadata that refreshAccessToken later
     * uses.
     */
    public static final String OIDC_PROVIDER_METADATA = "oidc.providerMetadata";

    /**
     * The state of each authentication request handed out and not answered yet, with the time it
     * was made; one older than the session expiration is dropped.
     */
    private static final Map<State, Long> authStates = new ConcurrentHashMap<>();

    protected BundleContext bundleContext;

    /**
     * Callback the provider sends the browser to after login; it is resolved per request URL and
     * also rebuilt, with extra query parameters, as the redirect URI of the code exchange.
     */
    private final OidcUri postAuthenticationRedirectUri;

    private final OidcUri postLogoutRedirectUri;

    /**
     * Gives the provider metadata for a request URL; every endpoint used here (authorization,
     * token, user info, end session) is taken from it.
     */
    protected final OidcProviderMetadata providerMetadata;

    /**
     * Client credentials sent with every token request, whether it uses an authorization code or a
     * refresh token.
     */
    private final ClientID clientID;

    private final Secret clientSecret;

    /**
     * Space-separated scope string, parsed again for each authentication request.
     */
    private final String scope;

    /**
     * Comma-separated claim names, each of which may be a dotted path, handed to extractFromClaim;
     * only the roles one is required by checkOidcConfiguration.
     */
    private final String claimNameRoles;

    private final String claimNameOrganisations;

    private final String claimNameRights;

    /**
     * Lifetime of the sessions built here, and also the age after which pending authentication
     * states are dropped from the shared map.
     */
    private final int sessionExpirationMinutes;

    /**
     * Optional; when set, the roles, organisations and rights it returns for the login name are
     * added to those read from the claims.
     */
    protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;

    /**
     * Checks the required settings in a fixed order and throws for the first one that is missing
     * or empty; the organisation and rights claim names are not checked and may be left unset.
     */
    public static void checkOidcConfiguration(IdentityProviderConfiguration configuration) throws IllegalArgumentException {
        if (configuration.getOidcMetadataDiscoveryUri() == null || configuration.getOidcMetadataDiscoveryUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_metadataDiscoveryUri'");
        } else if (configuration.getOidcPostAuthenticationRedirectUri() == null || configuration.getOidcPostAuthenticationRedirectUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postAuthenticationRedirectUri'");
        } else if (configuration.getOidcPostLogoutRedirectUri() == null || configuration.getOidcPostLogoutRedirectUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postLogoutRedirectUri'");
        } else if (StringUtil.isNullOrEmpty(configuration.getOidcClientId())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientId'");
        } else if (StringUtil.isNullOrEmpty(configuration.getOidcClientSecret())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientSecret'");
        } else if (StringUtil.isNullOrEmpty(configuration.getOidcScope())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_scope'");
        } else if (StringUtil.isNullOrEmpty(configuration.getOidcClaimNameRoles())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_claimNameRoles'");
        }
    }

    public OidcIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration,
        int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        LOGGER.info("OidcIdentityProvider bundleContext=..., configuration={}, sessionExpirationMinutes={}", configuration, sessionExpirationMinutes);
        this.bundleContext = bundleContext;
        // Validation runs before any field is set, so a missing setting is reported by name before
        // any URI or metadata object is created from it.
        checkOidcConfiguration(configuration);
        this.sessionExpirationMinutes = sessionExpirationMinutes;
        this.postAuthenticationRedirectUri = new OidcUri(configuration.getOidcPostAuthenticationRedirectUri());
        this.postLogoutRedirectUri = new OidcUri(configuration.getOidcPostLogoutRedirectUri());
        this.providerMetadata = new OidcProviderMetadata(configuration.getOidcMetadataDiscoveryUri());
        this.clientID = new ClientID(configuration.getOidcClientId());
        this.clientSecret = new Secret(configuration.getOidcClientSecret());
        this.scope = configuration.getOidcScope();
        this.claimNameRoles = configuration.getOidcClaimNameRoles();
        this.claimNameOrganisations = configuration.getOidcClaimNameOrganisations();
        this.claimNameRights = configuration.getOidcClaimNameRights();
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(
        UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // A null session is never owned by this provider.
        if (userSession != null) {
            Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
            // Locks the same map the refresh methods lock, so this check does not interleave with
            // a token refresh of the same session.
            synchronized (sensitiveCustomData) {
                return sensitiveCustomData.containsKey(OidcIdentityProvider.OIDC_PROVIDER_METADATA);
            }
        }
        return false;
    }

    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds)
        throws IdentityProviderException {
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);
        // Refreshes only when the refresh token would run out before the next check; the same
        // session object is returned, with its data updated in place.
        refreshTokensWithFocusOnExpiredRefreshToken(userSession, sessionCheckIntervalInSeconds);
        return userSession;
    }

    @Override
    public UserSession login(String tenant, String username, String password)
        throws IdentityProviderException {
        return null;
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler)
        throws IdentityProviderException {
        return null;
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant)
        throws IdentityProviderException {
        LOGGER.debug("updateSession oldSession=..., newTenant={}", newTenant);
        // The session must already know the new tenant, as active or inactive; otherwise null is
        // returned and nothing changes.
        Organisation newTenantOrganisation = OrganisationFactory.getOrganisation(newTenant);
        if (oldSession.hasOrganisation(newTenant) || oldSession
            .getInactiveOrganisations().contains(newTenantOrganisation)) {
            // Every organisation of the old session except the new tenant becomes inactive.
            // Example: active {default, A}, inactive {B}, new tenant B gives {default, A} to
            // deactivate, so the rebuilt session has B active and default and A inactive, plus any
            // other organisation found in the claims.
            Set<Organisation> organisationWhichShouldBeInactive = new HashSet<>();
            organisationWhichShouldBeInactive.addAll(oldSession.getOrganisations());
            organisationWhichShouldBeInactive.addAll(oldSession.getInactiveOrganisations());
            organisationWhichShouldBeInactive.remove(newTenantOrganisation);
            // The user info and claims stored at login are reused, so no call to the provider is
            // made and roles and rights are recomputed from the same data.
            UserInfo userInfo = (UserInfo) oldSession.getSensitiveCustomData()
                .get(OidcIdentityProvider.CUSTOM_DATA_OIDC_USER_INFO);
            @SuppressWarnings("unchecked")
            Set<JWTClaimsSet> claimsSets = (Set<JWTClaimsSet>) oldSession.getSensitiveCustomData()
                .get(OidcIdentityProvider.CUSTOM_DATA_OIDC_CLAIMS_SETS);
            // The old session id is kept for the rebuilt session.
            UserSession userSession = createUserSession(oldSession.getSessionId(), userInfo, claimsSets,
                organisationWhichShouldBeInactive, newTenantOrganisation);
            // Copies every custom and sensitive entry, the tokens included, over what
            // createUserSession just set, so locale and picture end up with the old session's
            // entries.
            userSession.getCustomData().putAll(oldSession.getCustomData());
            userSession.getSensitiveCustomData().putAll(oldSession.getSensitiveCustomData());
            return userSession;
        }
        return null;
    }

    @Override
    public void logout(String sessionId) throws IdentityProviderException {
    }

    @Override
    public URI createLogoutURI(UserSession userSession, HttpServletRequest request)
        throws IdentityProviderException {
        LOGGER.info("createLogoutURI userSession=..., request={}", request);
        // The request URL selects both the provider metadata and the post-logout URI, so logout
        // goes through the same setup as the request.
        String requestUrl = request.getRequestURL().toString();
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        URI endSessionEndpoint = oidcProviderMetadata.getEndSessionEndpointURI();
        JWT idToken = null;
        // Without a session, or without a stored ID token, the logout request is built with no ID
        // token hint.
        if (userSession != null) {
            Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
            synchronized (sensitiveCustomData) {
                idToken = (JWT) sensitiveCustomData.get(OidcIdentityProvider.OIDC_ID_TOKEN);
            }
        }
        URI postRedirectUri = postLogoutRedirectUri.getURIforRequestUrl(requestUrl);
        // A language from this header is passed on as a query parameter of the post-logout
        // redirect; for example en gives a redirect ending in ?language=en.
        String bpcLanguageFromHeader = request.getHeader("X-BPC-Language");
        if (!StringUtil.isNullOrEmpty(bpcLanguageFromHeader)) {
            postRedirectUri = UriBuilder.fromUri(postRedirectUri).queryParam("language", bpcLanguageFromHeader).build();
        }
        // LogoutRequest puts the ID token hint and the post-logout redirect into the query of the
        // end-session endpoint; the last argument is the state, left out here.
        LogoutRequest logoutRequest = new LogoutRequest(endSessionEndpoint, idToken, postRedirectUri, null);
        return logoutRequest.toURI();
    }

    @Override
    public boolean canUpdateUserPasswords()
        throws IdentityProviderException {
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword)
        throws IdentityProviderException {
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION,
            "CORE_ERROR_IDENTITY_PROVIDER_UNSUPPORTED_OPERATION");
    }

    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest)
        throws IdentityProviderException {
        LOGGER.debug("requestUserSession userSessionRequest=...");
        // Only an HTTP request carries the callback URI that holds the code and state.
        if (!(userSessionRequest instanceof HttpUserSessionRequest)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }
        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;
        UserSession userSession = null;
        // Token errors are rethrown; any other IdentityProviderException or URI error, such as a
        // state mismatch or a provider error response, is logged and the method returns null.
        try {
            userSession = checkAuthenticationResponse(httpUserSessionRequest.getUri());
        } catch (URISyntaxException | IdentityProviderException e) {
            LOGGER.info("failed to check oidp redirected uri", e);
            if (e instanceof IdentityProviderException) {
                IdentityProviderException ie = (IdentityProviderException) e;
                if (ie.isErrorCode(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR)) {
                    throw ie;
                }
            }
        }
        return userSession;
    }

    @Override
    public URI createAuthenticationRequestURI(String requestUrl)
        throws IdentityProviderException {
        LOGGER.info("createAuthenticationRequestURI requestUrl={}", requestUrl);
        // The client callback ID
        URI callback = postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
        // A fresh random state per request; it has to come back unchanged in the callback, where
        // extractAuthCode consumes it.
        State authState = new State();
        long now = System.currentTimeMillis();
        // Before storing, states older than the session expiration are purged from the shared map;
        // with 30 minutes, any state created more than 1,800,000 ms ago is removed and its
        // callback then fails the state check. Removing through values() removes the whole map
        // entry.
        authStates.values().removeIf(created -> now - created > sessionExpirationMinutes * 60_000L);
        authStates.put(authState, now);

        // Compose the request (in code flow)
        AuthenticationRequest authenticationRequest = new AuthenticationRequest(
            providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl).getAuthorizationEndpointURI(),
            new ResponseType(ResponseType.Value.CODE),
            Scope.parse(scope), // Scope
            clientID, // Client ID
            callback, // Callback URL
            authState, new Nonce());
        // The authorization endpoint URI with response_type=code, scope, client id, redirect_uri,
        // state and nonce as query parameters.
        return authenticationRequest.toURI();
    }

    @Override
    public UserSession checkAuthenticationResponse(URI responseUri)
        throws IdentityProviderException {
        LOGGER.info("checkAuthenticationResponse responseURI={}", responseUri);
        // Metadata is picked once by the callback URL and handed down, so the token and user info
        // requests go to the same provider setup.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(responseUri.toString());
        // The state check in extractAuthCode happens before any call to the token endpoint, so a
        // callback with an unknown state never reaches it.
        AuthorizationCode authCode = extractAuthCode(responseUri);
        OIDCTokenResponse accessTokenResponse = fetchAccessTokenByUsingAuthorizationCode(authCode, responseUri,
            oidcProviderMetadata);
        return createUserSession(accessTokenResponse, oidcProviderMetadata);
    }

    private AuthorizationCode extractAuthCode(URI responseURI) throws IdentityProviderException {
        LOGGER.info("extractAuthCode responseURI=...");
        // Parse the authorisation response from the callback URI
        try {
            // Reads the code and state, or the error, from the callback URI's parameters.
            AuthenticationResponse authResp = AuthenticationResponseParser.parse(responseURI);
            if (authResp instanceof AuthenticationErrorResponse) {
                LOGGER.warn("Found AuthenticationErrorResponse");
                ErrorObject error = ((AuthenticationErrorResponse) authResp).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                    "Auth response error: " + error.getCode() + " - " + error.getDescription());
            }
            // Anything that is not an error response is a success response, so this cast holds.
            AuthenticationSuccessResponse authSuccessResponse = (AuthenticationSuccessResponse) authResp;
            // Check the returned state parameter, must be the one of a request handed out, each answers once
            if (authSuccessResponse.getState() == null || authStates.remove(authSuccessResponse.getState()) == null) {
                LOGGER.warn("Found auth state mismatch. Received state: " + authSuccessResponse.getState());
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid");
            }
            return authSuccessResponse.getAuthorizationCode();
        } catch (ParseException e) {
            // A callback URI that has neither a valid success shape nor an error shape ends here.
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
                "Failed to parse the authentication response.", e);
        }
    }

    private OIDCTokenResponse fetchAccessTokenByUsingAuthorizationCode(AuthorizationCode authCode, URI responseURI,
        OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingAuthorizationCode authCode=..., responseURI=..., oidcProviderMetadata=...");
        // Base redirect URI for this callback URL, the same one createAuthenticationRequestURI
        // sends for the matching request URL.
        URI redirectUriToCheck = postAuthenticationRedirectUri.getURIforRequestUrl(responseURI.toString());
        // The redirect URI sent with the token request must carry the same extra params as the received one
        try {
            // Each parameter is copied in its own try block, so a failure drops only that
            // parameter and the token request still goes out. Example: a callback ending in
            // ?code=c&state=s&theme=dark turns the redirect URI into one ending in ?theme=dark.
            String themeName = UriQueryUtil.getQueryParams(responseURI).get("theme");
            if (!StringUtil.isNullOrEmpty(themeName)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("theme", themeName).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-5215 theme hack. Should not happen, but I must catch the exceptions.", ex);
        }

        try {
            // setParameter replaces any parameter of the same name already in the configured URI
            // instead of adding a second one.
            String language = UriQueryUtil.getQueryParams(responseURI).get("language");
            if (!StringUtil.isNullOrEmpty(language)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("language", language).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-5656 language hack. Should not happen, but I must catch the exceptions.", ex);
        }

        try {
            // The post-authentication target is copied in the same way as theme and language.
            String postAuthRedirectUri = UriQueryUtil.getQueryParams(responseURI).get("redirectPostAuth");
            if (!StringUtil.isNullOrEmpty(postAuthRedirectUri)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("redirectPostAuth", postAuthRedirectUri).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-10012 setting up redirectPostAuth param", ex);
        }

        // The grant sends the authorization code together with the rebuilt redirect URI.
        return _fetchAccessToken(new AuthorizationCodeGrant(authCode, redirectUriToCheck), oidcProviderMetadata);
    }

    private OIDCTokenResponse fetchAccessTokenByUsingRefreshToken(RefreshToken refreshToken,
        OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingRefreshToken refreshToken=..., oidcProviderMetadata=...");
        // Used by refreshAccessToken; the endpoint and the client authentication are the same as
        // for the code exchange.
        return _fetchAccessToken(new RefreshTokenGrant(refreshToken), oidcProviderMetadata);
    }

    protected OIDCTokenResponse _fetchAccessToken(AuthorizationGrant tokenGrant, OIDCProviderMetadata oidcProviderMetadata)
        throws IdentityProviderException {
        LOGGER.info("_fetchAccessToken tokenGrant=..., oidcProviderMetadata=...");
        // Make the token request
        try {
            // The client authenticates with its id and secret in an HTTP Basic Authorization
            // header.
            TokenRequest tokenReq = new TokenRequest(oidcProviderMetadata.getTokenEndpointURI(),
                new ClientSecretBasic(clientID, clientSecret), tokenGrant);
            HTTPRequest tokenHttpRequest = tokenReq.toHTTPRequest();
            try {
                // The trust store is applied before sending so the TLS connection to the token
                // endpoint uses it; if it cannot be applied, the request is not sent.
                BpcTrustStore.getInstance().setTo(tokenHttpRequest);
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR,
                    "Failed to use the BPC trust store.", ex);
            }
            HTTPResponse tokenHTTPResp = tokenHttpRequest.send();
            LOGGER.info("Token response:...");
            // OIDCTokenResponseParser yields either an error response or an OIDC success response
            // that carries the tokens.
            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenHTTPResp);

            // Errors reported by the provider, for example invalid_grant, surface as token errors,
            // the one code requestUserSession rethrows.
            if (tokenResponse instanceof TokenErrorResponse) {
                LOGGER.info("Found TokenErrorResponse");
                ErrorObject error = ((TokenErrorResponse) tokenResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR,
                    "Token response error: " + error.getCode() + " - " + error.getDescription());
            }
            return (OIDCTokenResponse) tokenResponse;
        } catch (SerializeException | IOException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR,
                "Failed to perform token request.", e);
        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR,
                "Failed to parse the token response.", e);
        }
    }

    /**
     * Refreshes only when the access token is within 15 seconds of expiring; it expects the
     * timestamp and lifetime stored by keepTokenResponseInUserSession.
     */
    public void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession)
        throws IdentityProviderException {
        LOGGER.info("refreshTokensWithFocusOnExpiredAccessToken userSession=...");
        // Holding the map's lock across the check and the refresh keeps two callers from
        // refreshing the same session at the same time.
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized (sensitiveCustomData) {
            long tokenRequestedTimestamp = (long) sensitiveCustomData.get(OidcIdentityProvider.OIDC_TOKENS_REQUESTED_TIMESTAMP);
            Number accessTokenExpiresInSec = (Number) sensitiveCustomData
                .get(OidcIdentityProvider.OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC);
            // With expires_in 300 and the 15-second buffer, the access token is refreshed once 285
            // seconds have passed since the tokens were stored.
            if (willTokenExpireSoon(tokenRequestedTimestamp, accessTokenExpiresInSec, 15)) {
                refreshAccessToken(userSession);
            }
        }
    }

    /**
     * Called from checkSession with the check interval; unlike the access-token variant it looks
     * at the refresh token's lifetime.
     */
    public void refreshTokensWithFocusOnExpiredRefreshToken(UserSession userSession,
        long sessionCheckIntervallInSeconds) throws IdentityProviderException {
        LOGGER.info(
            "refreshTokensWithFocusOnExpiredRefreshToken userSession=..., sessionCheckIntervallInSeconds={}",
            sessionCheckIntervallInSeconds);
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized (sensitiveCustomData) {
            long tokenRequestedTimestamp = (long) sensitiveCustomData.get(OidcIdentityProvider.OIDC_TOKENS_REQUESTED_TIMESTAMP);
            Number refreshTokenExpiresInSec = (Number) sensitiveCustomData
                .get(OidcIdentityProvider.OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC);
            // A provider that keeps its refresh token may also leave out when it expires
            if (refreshTokenExpiresInSec != null
                && willTokenExpireSoon(tokenRequestedTimestamp, refreshTokenExpiresInSec,
                15 + sessionCheckIntervallInSeconds)) {
                // The buffer includes the check interval, so a refresh token that would run out
                // before the next check is used now. Example: refresh_expires_in 1800 and interval
                // 60 refresh once 1725 seconds have passed since the tokens were stored.
                refreshAccessToken(userSession);
            }
        }
    }

    /**
     * True when now plus the buffer reaches the expiry instant, which is the time the tokens were
     * stored plus their lifetime; both sides are in milliseconds.
     */
    private boolean willTokenExpireSoon(long tokenRequestedTimestamp, Number tokenExpiresInSeconds,
        long bufferInSeconds) {
        return System.currentTimeMillis() + bufferInSeconds * 1000 >= tokenRequestedTimestamp
            + tokenExpiresInSeconds.longValue() * 1000;
    }

    private void refreshAccessToken(UserSession userSession) throws IdentityProviderException {
        LOGGER.info("refreshAccessToken userSession=...");
        // Runs inside the callers' lock on this map; the metadata used is the one stored when the
        // session was created, not one chosen by a request URL.
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        OIDCProviderMetadata oidcProviderMetadata = (OIDCProviderMetadata) sensitiveCustomData
            .get(OIDC_PROVIDER_METADATA);
        RefreshToken refreshToken = (RefreshToken) sensitiveCustomData.get(OidcIdentityProvider.OIDC_REFRESH_TOKEN);
        // The new tokens overwrite the stored ones, and the new stored timestamp restarts the
        // expiry countdown.
        OIDCTokenResponse tokenResponse = fetchAccessTokenByUsingRefreshToken(refreshToken, oidcProviderMetadata);
        keepTokenResponseInUserSession(userSession, tokenResponse);
    }

    protected UserSession createUserSession(OIDCTokenResponse accessTokenResponse,
        OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("createUserSession accessTokenResponse=..., oidcProviderMetadata=...");
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // The provider's session_state field, when the token response has one, becomes the session
        // id; otherwise the next overload generates one.
        String sessionId = accessTokenResponse.toJSONObject().getAsString("session_state");
        return createUserSession(accessToken, sessionId, accessTokenResponse, oidcProviderMetadata);
    }

    protected UserSession createUserSession(AccessToken accessToken, String sessionId,
        OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata)
        throws IdentityProviderException {
        LOGGER.info(
            "createUserSession accessToken=..., sessionId=..., accessTokenResponse=..., oidcProviderMetadata=...");
        // A null or empty id is replaced by a random UUID.
        sessionId = StringUtil.isNullOrEmpty(sessionId) ? UUIDGenerator.randomUUID() : sessionId;
        // user info is fetched with the access token
        UserInfoSuccessResponse userInfoResponse = fetchUserInfo(accessToken, oidcProviderMetadata);
        // User info may arrive as plain claims or only as a JWT; extractUserInfo handles both.
        UserInfo userInfo = extractUserInfo(userInfoResponse);
        JWT idToken = null;
        // Without a token response, as in getUserInfo, there is no ID token and no token data is
        // stored.
        if (accessTokenResponse != null) {
            idToken = accessTokenResponse.getTokens().toOIDCTokens().getIDToken();
        }
        Set<JWTClaimsSet> claimsSets = new HashSet<>();
        // Claims for roles, organisations and rights come from the access token, when it parses as
        // a JWT, and from the ID token; a parse failure is logged and the session is built from
        // the claims collected so far.
        try {
            if (accessToken != null) {
                claimsSets.add(JWTParser.parse(accessToken.getValue()).getJWTClaimsSet());
            }
            if (idToken != null) {
                claimsSets.add(idToken.getJWTClaimsSet());
            }
        } catch (java.text.ParseException e) {
            LOGGER.info("failed to parse token claims", e);
        }
        // On first creation no organisation is forced active or inactive.
        UserSession userSession = createUserSession(sessionId, userInfo, claimsSets, null, null);
        // The metadata marks the session as owned by this provider and is what refreshAccessToken
        // later uses; user info and claims are kept so updateSession can rebuild the session
        // without the provider.
        userSession.getSensitiveCustomData().put(OidcIdentityProvider.OIDC_PROVIDER_METADATA, oidcProviderMetadata);
        userSession.getSensitiveCustomData().put(OidcIdentityProvider.CUSTOM_DATA_OIDC_USER_INFO, userInfo);
        userSession.getSensitiveCustomData().put(OidcIdentityProvider.CUSTOM_DATA_OIDC_CLAIMS_SETS, claimsSets);
        if (accessTokenResponse != null) {
            keepTokenResponseInUserSession(userSession, accessTokenResponse);
        }
        // Runs after the token data is stored and writes only to the non-sensitive custom data.
        keepUserInfoAsJWTInUserSession(userSession, userInfo, userInfoResponse);
        return userSession;
    }

    /**
     * Builds the session object from the given data alone, without calling the provider; used at
     * login and by updateSession.
     */
    @NotNull
    private UserSession createUserSession(String sessionId, UserInfo userInfo, Set<JWTClaimsSet> claimsSets,
        Set<Organisation> organisationsWhichShouldBeInactive, Organisation explicitActiveOrganisation) {
        LOGGER.info("Create UserSession");
        // Computed at each build, so a session rebuilt by updateSession gets a fresh expiry
        // counted from now.
        Date expirationDate = getSessionExpirationDate();
        Set<Role> roles = extractRoles(claimNameRoles, userInfo, claimsSets);
        // Contains the default organisation before any claim values are added.
        Set<Organisation> organisations = extractOrganisations(claimNameOrganisations, userInfo, claimsSets);
        // The explicit organisation is made active even if no claim lists it.
        if (explicitActiveOrganisation != null) {
            organisations.add(explicitActiveOrganisation);
        }
        Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
        // Each organisation to deactivate is turned into an inactive one by name and removed from
        // the active set, which also drops the default organisation when it is listed.
        if (organisationsWhichShouldBeInactive != null && !organisationsWhichShouldBeInactive.isEmpty()) {
            for (Organisation organisationWhichShouldBeInactive : organisationsWhichShouldBeInactive) {
                inactiveOrganisations.add(
                    OrganisationFactory.getInactiveOrganisation(organisationWhichShouldBeInactive.getName()));
                organisations.remove(organisationWhichShouldBeInactive);
            }
        }
        Set<Right> rights = extractRights(claimNameRights, userInfo, claimsSets);
        // This provider leaves the principals empty.
        Map<String, List<String>> principals = new HashMap<>();

        // The login name falls back from preferred_username to email to sub; see getUsername.
        String loginName = getUsername(userInfo);
        UserSession userSession = UserSessionImpl.UserSessionImplBuilder.newInstance()
            .withSessionId(sessionId)
            .withFirstName(userInfo.getGivenName())
            .withLastName(userInfo.getFamilyName())
            .withLoginName(loginName)
            .withEmail(userInfo.getEmailAddress())
            .withExpirationDate(expirationDate)
            .withOrganisations(organisations)
            .withInactiveOrganisations(inactiveOrganisations)
            .withRoles(roles)
            .withRights(rights)
            .withPrincipals(principals)
            .build();
        // Locale and picture go into the non-sensitive custom data and are null when the provider
        // sends no such claims.
        userSession.getCustomData().put("locale", userInfo.getLocale());
        userSession.getCustomData().put("picture", userInfo.getPicture());
        return userSession;
    }

    private UserInfoSuccessResponse fetchUserInfo(AccessToken accessToken,
        OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchUserInfo accessToken=..., oidcProviderMetadata=...");
        // Make the request
        try {
            // The user info request carries the access token in its Authorization header.
            UserInfoRequest userInfoReq = new UserInfoRequest(oidcProviderMetadata.getUserInfoEndpointURI(),
                accessToken);
            HTTPRequest userInfoHttpRequest = userInfoReq.toHTTPRequest();
            try {
                // Same trust store handling as for the token request.
                BpcTrustStore.getInstance().setTo(userInfoHttpRequest);
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR,
                    "Failed to use the Solnotor trust store.", ex);
            }
            HTTPResponse userInfoHTTPResp = userInfoHttpRequest.send();
            LOGGER.info("User info response:...");
            // Parse and process result
            UserInfoResponse userInfoResponse = UserInfoResponse.parse(userInfoHTTPResp);
            // An error from the user info endpoint is reported as unauthorized, not as a token
            // error, so requestUserSession logs it instead of rethrowing it.
            if (userInfoResponse instanceof UserInfoErrorResponse) {
                LOGGER.info("Found UserInfoErrorResponse");
                ErrorObject error = ((UserInfoErrorResponse) userInfoResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                    "User info response error: " + error.getCode() + " - " + error.getDescription());
            }
            return (UserInfoSuccessResponse) userInfoResponse;
        } catch (ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
                "Failed to parse the user info response.", ex);
        } catch (SerializeException | IOException e) {
            // Transport failures count as flow errors here, unlike in _fetchAccessToken.
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR,
                "Failed to perform the user info request.", e);
        }
    }

    private UserInfo extractUserInfo(UserInfoSuccessResponse userInfoSuccessResponse)
        throws IdentityProviderException {

        LOGGER.info("extractUserInfo userInfoSuccessResponse=...");
        try {
            UserInfo userInfo = userInfoSuccessResponse.getUserInfo();
            // Without plain user info data, fall back to the claims of the user info JWT
            if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null) {
                userInfo = new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
            }
            return userInfo;
        } catch (java.text.ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
                "Failed to parse the user info success response.", ex);
        }
    }

    /**
     * Writes the token data under the OIDC_* keys; used at login and after each refresh.
     */
    private void keepTokenResponseInUserSession(UserSession userSession, OIDCTokenResponse accessTokenResponse) {
        LOGGER.info("keepTokenResponseInUserSession userSession=..., accessTokenResponse=...");
        // Taken when the response is stored rather than when the request was sent, so lifetimes
        // are measured from after the round trip.
        long tokensRequestedTimestamp = System.currentTimeMillis();
        JWT idToken = accessTokenResponse.getOIDCTokens().getIDToken();
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // expires_in and refresh_expires_in are read directly from the response JSON; either is
        // null when the provider leaves it out.
        Number accessTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("expires_in");
        RefreshToken refreshToken = accessTokenResponse.getTokens().getRefreshToken();
        Number refreshTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("refresh_expires_in");
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        sensitiveCustomData.put(OidcIdentityProvider.OIDC_ID_TOKEN, idToken);
        sensitiveCustomData.put(OidcIdentityProvider.OIDC_TOKENS_REQUESTED_TIMESTAMP, tokensRequestedTimestamp);
        sensitiveCustomData.put(OidcIdentityProvider.OIDC_ACCESS_TOKEN, accessToken);
        sensitiveCustomData.put(OidcIdentityProvider.OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC, accessTokenExpiresInSeconds);
        // A refresh response without a new refresh token keeps the one already stored.
        if (refreshToken != null) {
            sensitiveCustomData.put(OidcIdentityProvider.OIDC_REFRESH_TOKEN, refreshToken);
        }
        // Stored even when null, and a null lifetime makes
        // refreshTokensWithFocusOnExpiredRefreshToken skip the refresh.
        sensitiveCustomData.put(OidcIdentityProvider.OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC, refreshTokenExpiresInSeconds);
        // Copy the impersonator claim of the access token into the session's custom data
        try {
            // Parsing fails for an access token that is not a signed JWT; that failure, like any
            // other here, is only logged and leaves the tokens already stored in place.
            Object impersonatorClaimObject = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet()
                    .getClaim("impersonator");

            // A JSON object claim arrives as a Map; a copy of it is stored in the custom data.
            if (impersonatorClaimObject instanceof Map) {
                userSession.getCustomData().put("impersonator",
                        new HashMap<>((Map<String, Object>)impersonatorClaimObject));
            } else if (impersonatorClaimObject != null) {
                LOGGER.error("When you see this log message, then please inform the BPC developers "
                        + "that the 'impersonatorClaimObject' type has been changed and must be adjusted.");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to set the impersonator ... {}", e.getMessage(), e);
        }
    }

    /**
     * Fills USER_INFO_JWT_KEY so the custom data carries the user info as a JWT either way.
     */
    private void keepUserInfoAsJWTInUserSession(UserSession userSession, UserInfo userInfo,
        UserInfoSuccessResponse userInfoSuccessResponse) {
        // A user info JWT sent by the provider is stored in serialized form as received.
        if (userInfoSuccessResponse.getUserInfoJWT() != null) {
            userSession.getCustomData().put(OidcIdentityProvider.USER_INFO_JWT_KEY,
                userInfoSuccessResponse.getUserInfoJWT().serialize());
        } else {
            try {
                // Otherwise the plain user info claims are wrapped in an unsigned JWT, so the key
                // is still set.
                userSession.getCustomData().put(OidcIdentityProvider.USER_INFO_JWT_KEY,
                    new PlainJWT(userInfo.toJWTClaimsSet()).serialize());
            } catch (ParseException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    private Set<Role> extractRoles(String claimNameRolesToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractRoles claimNameRolesToExtract={}, userInfo=...", claimNameRolesToExtract);
        Set<Role> roles = new HashSet<>();
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            // Fallback roles are looked up by the same login name the session gets and then merged
            // with the roles from the claims.
            roles.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(getUsername(userInfo)));
        }
        for (String roleName : extractFromClaim(claimNameRolesToExtract, userInfo, claimsSets)) {
            roles.add(RolesFactory.getRole(roleName));
        }
        return roles;
    }

    private Set<Organisation> extractOrganisations(String claimNameOrganisationsToExtract, UserInfo userInfo,
        Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractOrganisations claimNameOrganisationsToExtract={}, userInfo=...",
            claimNameOrganisationsToExtract);
        Set<Organisation> organisations = new HashSet<>();
        // The default organisation is included for every user, before fallback and claim
        // organisations.
        organisations.add(OrganisationFactory.getDefaultOrganisation());
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            organisations
                .addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(getUsername(userInfo)));
        }
        for (String orgName : extractFromClaim(claimNameOrganisationsToExtract, userInfo, claimsSets)) {
            organisations.add(OrganisationFactory.getOrganisation(orgName));
        }
        return organisations;
    }

    /**
     * Same merge as for roles: fallback rights first, then the rights named by the claims.
     */
    private Set<Right> extractRights(String claimNameRightsToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractRights claimNameRightsToExtract={}, userInfo=...", claimNameRightsToExtract);
        Set<Right> rights = new HashSet<>();
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(getUsername(userInfo)));
        }
        for (String rightName : extractFromClaim(claimNameRightsToExtract, userInfo, claimsSets)) {
            rights.add(RightFactory.getRight(rightName));
        }
        return rights;
    }

    /**
     * Collects string values for each comma-separated claim name from the user info and from every
     * claims set, merged into one set so duplicates disappear. Each name is split into path
     * segments; the walk looks up the first segment, descends into objects for the later ones, and
     * adds the values of every array or comma-separated string it reaches.
     */
    protected static Set<String> extractFromClaim(String claimNameToExtract, UserInfo userInfo,
        Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractFromClaim claimNameToExtract={}, userInfo=..., claimsSets=...", claimNameToExtract);
        Set<String> values = new HashSet<>();
        // Example: "roles,realm_access.roles" gives two claim names, handled one after the other.
        List<String> claimNames = StringUtil.explode(claimNameToExtract, ",");
        if (claimNames != null) {
            for (String claimName : claimNames) {
                List<String> splittedClaimNames = ClaimNameSplitter.splitClaimNameWithDots(claimName);
                if (userInfo != null) {
                    // Support for claim paths with point separators
                    Object current = null;
                    // Example walk: with the claim {"realm_access": {"roles": ["admin","user"]}}
                    // and segments realm_access and roles, the first step finds the object and the
                    // second reads the array and adds admin and user.
                    for (String splittedClaimName : splittedClaimNames) {
                        if (current == null) {
                            current = userInfo.getClaim(splittedClaimName);
                            if (current == null) {
                                // not found
                                break;
                            }
                        } else if (current instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) current;
                            current = jsonObject.get(splittedClaimName);
                        }
                        // Values are taken at every step, so a string or array found at the first
                        // segment is added even when the path goes further.
                        if (current instanceof JSONArray) {
                            List<String> claimValues = JSONArrayUtils.toStringList((JSONArray) current);
                            values.addAll(claimValues);
                        }
                        // check if claim value is list with comma separated list of values
                        else if (current instanceof String) {
                            // A string value "a,b" adds a and b.
                            List<String> claimValues = StringUtil.explode((String) current, ",");
                            values.addAll(claimValues);
                        }
                    }
                }
                // Token claims sets hold plain Maps and Lists instead of JSONObject and JSONArray,
                // so this walk checks for those types.
                if (claimsSets != null) {
                    for (JWTClaimsSet claimSet : claimsSets) {
                        // Support for claim paths with point separators
                        Object current = null;
                        for (String splittedClaimName : splittedClaimNames) {
                            if (current == null) {
                                current = claimSet.getClaim(splittedClaimName);
                                if (current == null) {
                                    // not found
                                    break;
                                }
                            } else if (current instanceof Map<?, ?>) {
                                Map<?, ?> jsonObject = (Map<?, ?>) current;
                                current = jsonObject.get(splittedClaimName);
                            }
                            if (current instanceof List<?>) {
                                for (Object roleName : (List<?>) current) {
                                    // List elements of any type are added by their toString value.
                                    values.add(roleName.toString());
                                }
                            }
                            // check if claim value is list with comma separated list of values
                            else if (current instanceof String) {
                                List<String> claimValues = StringUtil.explode((String) current, ",");
                                values.addAll(claimValues);
                            }
                        }
                    }
                }
            }
        }
        return values;
    }

    @Override
    public URI getPostAuthenticationRedirectUri(String requestUrl) {
        LOGGER.info("getPostAuthenticationRedirectUri requestUrl={}", requestUrl);
        return postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
    }

    /**
     * Overridable hook; this class delegates to the configured minutes.
     */
    protected Date getSessionExpirationDate() {
        LOGGER.info("getSessionExpirationDate");
        return getSessionExpirationDateFromIdpBackendConnectionSetting();
    }

    /**
     * @return now plus the configured session expiration minutes
     */
    protected Date getSessionExpirationDateFromIdpBackendConnectionSetting() {
        LOGGER.info("Using the idp backend connection session expiration value: {} minutes", sessionExpirationMinutes);
        // Timestamp is a Date; LocalDateTime.now() is read in the JVM's default time zone and
        // converted back in that same zone.
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationMinutes));
    }

    private String getUsername(UserInfo userInfo) {
        // Fallback order: preferred_username, then email, then a non-empty sub, and last the hash
        // code of the user info as text.
        String loginName = userInfo.getPreferredUsername();
        if (loginName == null) {
            if (userInfo.getEmailAddress() != null) {
                LOGGER.warn("Didn't got a preferred_username from IdP - Using email address");
                loginName = userInfo.getEmailAddress();
            } else if (userInfo.getStringClaim("sub") != null && userInfo.getStringClaim("sub").length() > 0) {
                LOGGER.warn("Didn't got a preferred_username or email from IdP - Using sub");
                loginName = userInfo.getStringClaim("sub");
            } else {
                LOGGER.error("Didn't got a any id for the user from IdP - this should never happen!");
                loginName = Integer.toString(userInfo.hashCode());
            }
        }
        return loginName;
    }

    /**
     * @param req the current HTTP servlet request
     * @param accessTokenType the type of the access token (e.g. Bearer or DPoP)
     * @param accessToken the access token value
     * @return user session if the access token is valid
     */
    public UserSession getUserInfo(HttpServletRequest req, String accessTokenType, String accessToken)
            throws IdentityProviderException {
        LOGGER.info("getUserInfo req=..., accessTokenType={}, accessToken=...", accessTokenType);
        AccessToken token;
        // Type names compare case-insensitively, so "bearer" and "Bearer" both give a Bearer
        // token; any other or null type gives a typeless token.
        if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(accessTokenType)) {
            token = new BearerAccessToken(accessToken);
        } else if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(accessTokenType)){
            token = new DPoPAccessToken(accessToken);
        } else {
            token = new TypelessAccessToken(accessToken);
        }
        // The metadata for this request URL supplies the user info endpoint against which the
        // token is used.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(
                req.getRequestURL().toString());
        // With no session id and no token response, the session gets a random id, and only the
        // user info plus the token's own claims, when it is a JWT, feed its roles, organisations
        // and rights.
        return createUserSession(token,
                null,
                null,
                oidcProviderMetadata);
    }

    public void performConnectionTest() throws ConnectionTestException {
        LOGGER.info("performConnectionTest");
    }
}
