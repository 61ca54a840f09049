package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Endpoint for authentication related operations.
 */
@Path("authentication")
@Tag(name = "Authentication API", description = "These are the authentication endpoints.")
public class AuthenticationEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(AuthenticationEndpoint.class);

    private static final Logger AUTHENTICATION_LOGGER = LogManager.getLogger("authentication");

    private final BundleContext bundleContext;

    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Constructor.
     *
     * @param bundleContext The bundle context
     */
    public AuthenticationEndpoint(BundleContext bundleContext) {
        LOGGER.info("AuthenticationEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Fires on startup.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        // The trackers are created here rather than in the constructor, so any request method used
        // before onStartup fails on a null tracker.
        this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleConfiguration.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
        this.licenseServiceTracker = new BpcServicesTracker<>(this.bundleContext, LicenseService.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
    }

    /**
     * Fires on shutdown.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Called on shutdown to stop the trackers held by this endpoint.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns the CoreModule instance.
     *
     * @return The CoreModule instance
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return getCoreModule(this.moduleManagerTracker);
    }

    /**
     * Returns the core module instance.
     *
     * @param moduleManagerTracker The module manager tracker
     * @return The core module instance
     * @throws ServiceNotFoundException If no module manager found
     * @throws ModuleNotFoundException      If no core module found
     */
    private static CoreModule getCoreModule(BpcServicesTracker<ModuleManager> moduleManagerTracker)
            throws ServiceNotFoundException, ModuleNotFoundException {
        // The module with id "_core" is cast to CoreModule. A module of another type under that id
        // would throw ClassCastException.
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Checks if the user session is valid.
     *
     * <p>Check if the user session is valid. This function check the presence of an ssoToken. If a token was found, it
     * is checked on the identity provider. If no token is found or the check was negative 401 "UNAUTHORIZED" will
     * be sent back. If the token was confirmed by the provider 200 OK will be sent.
     * </p>
     *
     * @param hh      HTTP headers of the client request
     * @param req     The underlying servlet HTTP request
     * @return The user session
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @BpcEndpoint(skipIpPinningCheck = true)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized")
    })
    @OperationDescription(
            summary = "Check if the user session is valid.",
            description = """
                    Check if the user session is valid. This function check the presence of an ssoToken. If a token was found, it
                    is checked on the identity provider. If no token is found or the check was negative 401 "UNAUTHORIZED" will
                    be sent back. If the token was confirmed by the provider 200 OK will be sent.
                    """
    )
    @ReturnDescription("The user session as JSON.")
    public Response checkSession(@Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.debug("checkSession");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                // Without a configured identity provider, session checks fail with a not-found
                // error instead of reaching getUserSession.
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }
            return getUserSession(hh, req, identityProvider, null);
        } catch (Exception ex) {
            LOGGER.error("Check session failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Destroys the current session.
     *
     * @param hh      HTTP headers of the client request
     * @param req     The underlying servlet HTTP request
     * @return Empty response, or a reset content response pointing to the logout URI of a user flow identity provider
     */
    @DELETE
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK when no user flow identity provider is in use"),
            @ApiResponse(responseCode = "205", description = "OK when a user flow identity provider is in use")
    })
    @OperationDescription(
            summary = "Destroys the current user session.",
            description = "Destroys the current user session."
    )
    public Response destroySession(@Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("destroySession");
        try {
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = this.coreBundleConfigurationTracker.getService();
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            // get the current user session
            UserSession userSession = clientSessionManager.getUserSession(req);
            // When the request has no session, sessionId stays null, no logout audit entry is
            // written and nothing is removed. The delete cookie is still returned.
            String sessionId = userSession == null ? null : userSession.getSessionId();
            UserIdentification userIdentification = new UserIdentification(req, coreBundleConfiguration.getIpPinningCheckHttpHeaderName());

            if (userSession != null) {
                UserAuditLog.info(userSession, "logout", userIdentification.toString());
            }

            // User flow providers need a redirect to their own logout URI. The answer is 205 with
            // that URI as Location, and the session is removed without disconnecting its clients.
            // Other providers get 200, and the session's clients are disconnected. Both branches
            // send a cookie that deletes the session cookie.
            if (identityProvider instanceof UserFlowIdentityProvider userFlowIdentityProvider) {
                // business logic needed to trigger the logout flow of the used identity provider
                URI logoutUri = userFlowIdentityProvider.createLogoutURI(userSession, req);
                LOGGER.debug("logoutUri = {}", logoutUri);

                // if userSession exists, remove it without disconnecting the clients
                if (sessionId != null) {
                    clientSessionManager.removeSession(sessionId, false, identityProvider);
                }

                return Response.status(Response.Status.RESET_CONTENT)
                        .cookie(CookiesList.add(createDeleteCookie()).asArray())
                        .location(logoutUri)
                        .build();
            } else {
                // if userSession exists, disconnect the clients through the broadcaster and remove it
                if (sessionId != null) {
                    clientSessionManager.removeSession(sessionId, true, identityProvider);
                }

                return Response.ok().cookie(CookiesList.add(createDeleteCookie()).asArray()).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Destroying session failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Destroys all user sessions.
     *
     * @param hh  HTTP headers of the client request
     * @param req The underlying servlet HTTP request
     * @return Empty response
     */
    @DELETE
    @Path("/sessions/all")
    @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete all sessions")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Destroy all user sessions.",
            description = "Destroy all user sessions."
    )
    public Response deleteAllSessions(@Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("deleteAllSessions");
        try {
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            // removeAllSessions runs only when at least one session exists. The answer is 200
            // either way.
            if (clientSessionManager.getSessionCount() > 0) {
                clientSessionManager.removeAllSessions(true);
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Deleting all sessions failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Destroys the given user session and disconnects all websockets.
     *
     * @param nonHijackableSessionId The id of the user session to destroy
     * @param hh                     HTTP headers of the client request
     * @param req                    The underlying servlet HTTP request
     * @return Empty response
     */
    @DELETE
    @Path("/sessions/{sessionId}")
    @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete sessions")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Destroys a specific user session.",
            description = "Destroys a specific user session."
    )
    public Response deleteSession(@Parameter(description = "the non hijackable ID of the user session to destroy") @PathParam("sessionId") String nonHijackableSessionId,
                                  @Context HttpHeaders hh,
                                  @Context HttpServletRequest req) {
        LOGGER.info("deleteSession sessionId=...");
        try {
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            // The path carries the non-hijackable id, which is mapped to the real session id
            // first. An unknown or already removed id is ignored and still answers 200.
            String sessionId = clientSessionManager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId);
            if (sessionId != null && clientSessionManager.existsSession(sessionId)) {
                clientSessionManager.removeSession(sessionId, true, identityProvider);
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Deleting session failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Form based login.
     *
     * @param formParams  Form params as multi value map
     * @param hh          HTTP headers of the client request
     * @param req         The underlying servlet HTTP request
     * @return The user session
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcEndpoint(skipIpPinningCheck = true)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Form based login.",
            description = """
                    Form based login. Forwarding credentials to identity provider. If login was ok, the
                    ssoToken will be placed as cookie in response and the information from
                    provider will be forwarded as JSON.
                    """
    )
    @ReturnDescription("The user session as JSON.")
    public Response login(MultivaluedMap<String, String> formParams, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("login");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            } else if (identityProvider instanceof UserFlowIdentityProvider) {
                throw new IdentityProviderException(
                        CoreErrorCode.AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED, "CORE_ERROR_IDENTITY_PROVIDER_FORM_BASED_LOGIN_NOT_SUPPORTED");
            }
            return getUserSession(hh, req, identityProvider, formParams);
        } catch (Exception ex) {
            LOGGER.error("Login failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Updates the current session with the given tenant name if in a multi-tenant environment.
     *
     * @param tenantname Name of the tenant to login
     * @param hh         HTTP headers of the client request
     * @param req        The underlying servlet HTTP request
     * @return The updated user session
     */
    @PUT
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Form based update of an existing session with the given tenant name.",
            description = "Form based update of an existing session with the given tenant name."
    )
    @ReturnDescription("The user session as JSON.")
    public Response update(@Parameter(description = "the name of the tenant") @FormParam("tenantname") String tenantname,
                           @Context HttpHeaders hh,
                           @Context HttpServletRequest req) {
        LOGGER.info("update");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }

            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            UserSession userSession = clientSessionManager.getUserSession(req);

            // call the identity provider's update session method
            userSession = identityProvider.updateSession(userSession, tenantname);

            // delete any old session info and add the new UserSession object to the list of active sessions
            String sessionId = clientSessionManager.getSessionId(req);
            // The old session is removed (without disconnecting clients) before the result is
            // checked. A null result therefore leaves the request with no session at all and ends
            // in an unauthorized error.
            if (sessionId != null) {
                clientSessionManager.removeSession(sessionId, false, identityProvider);
            }

            if (userSession == null) {
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_CLIENT_SESSION_MISSING");
            }
            // The updated session is registered under its own session id, which may differ from
            // the removed one. The cookie is rebuilt from it.
            clientSessionManager.addSession(userSession.getSessionId(), userSession);

            return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
        } catch (Exception ex) {
            LOGGER.error("User session update failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Changes the application language of the user session and user profile (when Keycloak is used).
     *
     * @param lang        The language to set
     * @param userSession The user session
     * @param hh          HTTP headers of the client request
     * @return Empty response
     */
    @PUT
    @Path("/language/{lang}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Set the provided language in the user session.",
            description = "Set the provided language in the user session. When Keycloak is used as IdP, the language gets set in the Keycloak user profile (locale)."
    )
    public Response setUserLanguage(@Parameter(description = "the language to set") @PathParam("lang") String lang,
                                    @Context UserSession userSession,
                                    @Context HttpHeaders hh) {
        LOGGER.info("setUserLanguage lang={}", lang);
        try {
            // if we got a new locale, store it in the user session and update the user profile (if Keycloak is used)
            if (userSession != null && lang != null) {
                String currentLocale = (String) userSession.getCustomData().get("locale");
                // The comparison ignores case, and a missing locale (null) never matches. So "DE"
                // over "de" changes nothing, while any language replaces a missing locale.
                if (!lang.equalsIgnoreCase(currentLocale)) {
                    // An impersonating session may not change the language. This is checked only
                    // when the language would actually change, so sending the current language
                    // succeeds.
                    if (userSession.hasImpersonator()) {
                        return ErrorResponse.forException(
                                        new IdentityProviderException(
                                                CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                                                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_LANGUAGE_AS_IMPERSONATOR")
                                )
                                .languageFrom(hh)
                                .usingTracker(this.errorResponseServiceTracker)
                                .build();
                    }

                    // The session locale is set before the Keycloak profile update. If that update
                    // throws, the session keeps the new locale while an error is returned.
                    userSession.getCustomData().put("locale", lang);

                    IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
                    // Only Keycloak profiles are updated. With other providers the change lives
                    // only in the session.
                    if (identityProvider instanceof KeycloakIdentityProvider keycloakIdP) {
                        // we got a KeycloakIdentityProvider; update the user's profile by providing the current user session context
                        keycloakIdP.updateUserLanguage(userSession, userSession.getLoginName(), lang);
                    }
                }
            }

            return Response.ok().build();
        } catch (Exception ex) {
            // SystemException details are logged through asMap() in addition to the stack trace.
            if (ex instanceof SystemException) {
                LOGGER.error("Updating user language failed: " + ((SystemException) ex).asMap(), ex);
            } else {
                LOGGER.error("Updating user language failed.", ex);
            }
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Forwards the given byte array to the user self service of the current identity provider.
     *
     * @param hh     The current http headers
     * @param body   The request body as byte array
     * @return User self service response
     */
    @POST
    @Path("/reset")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Something wrong with the identity provider settings")
    })
    @OperationDescription(
            summary = "Forwards the provided body to the user self service of the currently used identity provider.",
            description = "Forwards the provided body to the user self service of the currently used identity provider."
    )
    @ReturnDescription("The response of the user self service")
    public Response reset(@Context HttpHeaders hh, byte[] body) {
        LOGGER.info("reset");
        try {
            return forwardToUserSelfService(hh, body);
        } catch (Exception ex) {
            LOGGER.error("Reset failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Change password.
     * The currently set identity provider is used. If the identity provider does not support the update of user passwords,
     * the request gets forwarded to the USS (UserSelfService), otherwise the password is updated within the IdP.
     * When forwarded to the USS, the URL of the USS must be set in the identity provider configuration.
     *
     * @param httpHeaders The HTTP headers of the client request
     * @param servletRequest The underlying servlet HTTP request
     * @param body  The request body as byte array
     * @return the request response
     */
    @POST
    @Path("/changepassword")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Form based update of the users password.",
            description = """
                    Form based update of the users password. In case the IdP does not support updating user passwords, the user self service is used.

                    Form params to provide:

                    - `username` - the name of the user to change the password for
                    - `oldPassword` - the old password
                    - `newPassword` - the new password
                    """
    )
    public Response changePassword(@Context HttpHeaders httpHeaders,
                                   @Context HttpServletRequest servletRequest, byte[] body) {
        LOGGER.info("changePassword");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }

            // Providers that can update passwords handle the change directly after ownership and
            // policy checks. Everything else is forwarded unchanged to the user self service.
            if (identityProvider.canUpdateUserPasswords()) {
                // The body is decoded with the platform default charset before the form fields are
                // parsed.
                Map<String, Object> formParams = StringUtil.formParamsAsMap(new String(body));
                final String userName = (String)formParams.get("username");
                final String oldPassword = (String)formParams.get("oldPassword");
                final String newPassword = (String)formParams.get("newPassword");

                // compare the current user's name with the one from the input to disallow a user to change the password of others
                UserSession userSession = this.clientSessionManagerTracker.getService().getUserSession(servletRequest);
                // The session owner may change only their own password, compared ignoring case. A
                // missing session or a missing "username" field is rejected the same way.
                if (userSession != null && userSession.getLoginName().equalsIgnoreCase(userName)) {
                    // check if the new password is compliant to the IdP's password policy before sending it to the IdP
                    if (isValidPassword(newPassword)) {
                        identityProvider.updateUserPassword(userName, oldPassword, newPassword);
                        return Response.ok().build();
                    } else {
                        throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_VALIDATION_FAILED");
                    }
                } else {
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_ONLY_USER_ITSELF_CAN");
                }
            } else {
                return forwardToUserSelfService(httpHeaders, body);
            }
        } catch (Exception ex) {
            LOGGER.error("Change password failed", ex);
            return ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Checks if the new password is compliant to the IdP's password policy.
     *
     * @param password The new password
     * @return true if the password is valid, otherwise false
     */
    private boolean isValidPassword(String password) {
        LOGGER.info("isValidPassword password=...");
        try {
            // A validator is built on every call from the currently active identity provider
            // configuration, so configuration changes take effect immediately.
            PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
            return passwordValidator.isValid(password);
        } catch (Exception ex) {
            LOGGER.error("Failed to check the given password.", ex);
            return false;
        }
    }

    /**
     * Impersonates the user with the given `userName` by using Keycloak's impersonate endpoint.
     *
     * @param userName          The name (login name) of the user to impersonate
     * @param userSession       The user session from the user who starts the impersonation
     * @param hh                HTTP headers of the client request
     * @param req               The underlying servlet HTTP request
     * @return The newly created user session or an error response
     */
    @POST
    @Path("/{userName}/impersonate")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_IMPERSONATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = """
                    Failure due to one of the following reasons:

                    * No username given
                    * No user session provided
                    * Current identity provider does not support impersonation
                    """)
    })
    @OperationDescription(
            summary = "Impersonate a user.",
            description = """
                    Impersonate a user. Works only when Keycloak is used as identity provider.
                    
                    When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-users and impersonation)
                    """
    )
    @ReturnDescription("The user session as JSON.")
    public Response impersonateUser(@Parameter(description = "the name of the user to impersonate") @PathParam("userName") String userName, @Context UserSession userSession,
                                    @Context HttpHeaders hh,
                                    @Context HttpServletRequest req) {
        try {
            if (userName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User name missing");
            }
            if (userSession == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No user session");
            }

            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (!(identityProvider instanceof KeycloakIdentityProvider keycloakIdP)) {
                // Impersonate only when Keycloak is used as IdentityManager
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Impersonation is not supported");
            }
            UserSession impersonatedUserSession = keycloakIdP.impersonateUser(userSession, req, userName);
            // The new session takes over the impersonator's identification object, so it keeps the
            // identity of the original client request.
            impersonatedUserSession.getSensitiveCustomData().put("userIdentificationObject", userSession.getSensitiveCustomData().get("userIdentificationObject"));

            UserAuditLog.info(userSession, "ImpersonateUser", "Impersonation of the user '" + userName + "'.");

            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            // add the impersonated user session
            clientSessionManager.addSession(impersonatedUserSession.getSessionId(), impersonatedUserSession);
            // transfer all existing socket-connections of the current user session (= impersonator) to the impersonated user session
            clientSessionManager.transferWebsocketConnections(userSession, impersonatedUserSession);
            // remove the impersonator
            clientSessionManager.removeSession(userSession.getSessionId(), true, identityProvider);

            // The Location header points the client to the frontend, built from the "bpcBaseUrl"
            // and "clientPath" settings.
            URI redirectURI = getBpcFrontendUrl(req);
            LOGGER.info("Post user impersonation redirectURI={}", redirectURI);

            return Response.ok(impersonatedUserSession)
                    .cookie(CookiesList.add(createSessionCookie(impersonatedUserSession)).asArray())
                    .location(redirectURI)
                    .build();
        } catch (Exception ex) {
            LOGGER.error("impersonateUser failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Get the user information based on the given access token.
     *
     * Request example with access token type "bearer":
     * <pre>
     *     curl -X POST \
     *          --header 'X-ApiKey: <YourApiKey>' \
     *          --header 'Content-Type: application/x-www-form-urlencoded' \
     *          --data-urlencode 'accessToken=<ValueOfTheAccessToken>'  \
     *          'http://localhost:8181/cxf/bpc-core/authentication/user/info/bearer/token'
     * </pre>
     *
     * @param accessTokenType Type of the access token provided. Can be `bearer`, `dpop` or `mac`.
     * @param accessToken The token of the current user session
     * @param hh The HTTP headers of the client request
     * @param req The underlying servlet HTTP request
     * @return The user info as JSON encoded user session
     */
    @OperationDescription(
            summary = "Get user info by access token.",
            description = """
                    Get user info by access token. Can only be used with an OpenID Connect provider.
                    
                    .CURL example with 'bearer' as access token type
                    [source]
                    ----
                    curl -X POST \\
                         --header 'X-ApiKey: <YourApiKey>' \\
                         --header 'Content-Type: application/x-www-form-urlencoded' \\
                         --data-urlencode 'accessToken=<ValueOfTheAccessToken>'  \\
                         'http://localhost:8181/cxf/bpc-core/authentication/user/info/bearer/token'
                    ----
                    """
    )
    @ReturnDescription("The requested user info as JSON.")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user/info/{accessTokenType}/token")
    @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "GET_USER_INFO_BY_TOKEN", message = "Not allowed to get user info by token.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = """
                    Failure due to one of the following reasons:
                    
                    * Access token type missing or not supported
                    * Access token missing
                    * Current identity provider does not support token exchange
                    """)
    })
    public Response getUserInfo(@Parameter(description = "the type of the given access token. Can be `bearer`, `dpop` or `mac`. Keycloak seems to use 'bearer'.")
                                @PathParam("accessTokenType") String accessTokenType,
                                @Parameter(description = "the access token of the user to get the user info for")
                                @FormParam("accessToken") String accessToken,
                                @Context HttpHeaders hh,
                                @Context HttpServletRequest req) {
        LOGGER.info("getUserInfo accessTokenType={}, accessToken=...", accessTokenType);
        try {
            if (accessTokenType == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Token type missing");
            }
            // The token type is compared in upper case, so "bearer", "Bearer" and "BEARER" are all
            // accepted.
            if (!SetUtil.setOf("BEARER", "DPOP", "MAC").contains(accessTokenType.toUpperCase())) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Invalid token type provided");
            }
            if (accessToken == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Access token missing");
            }

            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (!(identityProvider instanceof OidcIdentityProvider)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Not supported");
            }

            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            // A known session for the token is preferred over asking the provider. With several
            // matches, the first one returned is used.
            List<UserSession> userSessions = clientSessionManager.findUserSessionBySensitiveCustomData("oidc.accessToken", new BearerAccessToken(accessToken));

            UserSession userSession;
            if (userSessions.size() == 0) {
                // no existing user session found; get user info from extern via token
                LOGGER.info("no existing session found for accessToken; create pseudo UserSession");
                // The session fetched from the provider is only returned. It is never added to the
                // session manager.
                userSession = ((OidcIdentityProvider) identityProvider).getUserInfo(req, accessTokenType, accessToken);
            } else {
                if (userSessions.size() > 1) {
                    LOGGER.warn("found multiple UserSessions for accessToken; use first UserSession and ignore the rest");
                }
                userSession = userSessions.get(0);
            }

            return Response.ok(userSession).build();
        } catch (Exception ex) {
            LOGGER.error("getUserInfo failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Sends the given byte array to the identity provider's user self service endpoint.
     *
     * @param headers     The current http headers
     * @param body        The request body as byte array
     * @return User self service response
     * @throws ModuleInstanceNotFoundException If no module instance available
     * @throws ModuleNotFoundException If no required module (e.g. core module) available
     * @throws ServiceNotFoundException If no required service (e.g. module manager) available
     * @throws IdentityProviderException If identity provider settings are wrong or missing
     * @throws NoSuchAlgorithmException If algorithm required to interpret the given certificate is not available
     * @throws KeyStoreException If trust store could not be initialized
     */
    private Response forwardToUserSelfService(HttpHeaders headers, byte[] body)
            throws ModuleInstanceNotFoundException, ModuleNotFoundException, ServiceNotFoundException, IdentityProviderException, NoSuchAlgorithmException, KeyStoreException {
        LOGGER.debug("forwardToUserSelfService headers=..., body=...");
        IdentityProviderConfiguration idpConfiguration = this.getCoreModule().getCurrentIdentityProviderConfiguration();
        String url = idpConfiguration.getUserSelfServiceUrl();
        // Both null and empty URLs count as missing, and the error names the setting field
        // "identityProvider_ussUrl".
        if (StringUtil.isNullOrEmpty(url)) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_ussUrl"));
        }

        // create WebClient from the given self-service URL
        WebClient webClient = null;
        try {
            webClient = WebClient.create(url);

            // add the SSL context of the certificate trust store
            BpcTrustStore.getInstance().setTo(webClient, false);

            // forward the given body to the identity providers's user self service
            MediaType mediaType = headers.getMediaType();
            // All client request headers are passed on. Without a content type, the body is posted
            // with an empty media type string. The self service response is returned to the caller
            // as is.
            Response response;
            if (mediaType != null) {
                response = webClient.accept("*").headers(headers.getRequestHeaders()).post(Entity.entity(body, mediaType));
            } else {
                response = webClient.accept("*").headers(headers.getRequestHeaders()).post(Entity.entity(body, ""));
            }
            // read before the client is closed below, which would leave no body to pass on
            response.bufferEntity();
            return response;
        } finally {
            // The client is closed on every path, including when create() or the trust store setup
            // throws.
            if (webClient != null) {
                webClient.close();
            }
        }
    }

    /**
     * This method resolves or creates the user session for checkSession (formParams null) and
     * login (form params set). It applies the licence limit and the mandatory-role check, and
     * returns the session as JSON with a session cookie.
     */
    private Response getUserSession(
            HttpHeaders hh,
            HttpServletRequest httpServletRequest,
            IdentityProvider identityProvider,
            MultivaluedMap<String, String> formParams
    ) {
        LOGGER.debug("getUserSession hh=..., httpServletRequest=..., identityProvider=..., formParams=...");

        // create UserIdentification object from the provided request
        UserIdentification userIdentification;
        // If the configuration service is missing, the method returns an error response right
        // away, before the provider or session manager is consulted.
        try {
            CoreBundleConfiguration coreBundleConfiguration = this.coreBundleConfigurationTracker.getService();
            userIdentification = new UserIdentification(httpServletRequest, coreBundleConfiguration.getIpPinningCheckHttpHeaderName());
        } catch (ServiceNotFoundException ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }

        // create the HttpUserSessionRequest object to call the identity provider
        HttpUserSessionRequest httpUserSessionRequest = new HttpUserSessionRequest(httpServletRequest, formParams);

        try {
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();

            // check if there's already a user session associated to the request
            UserSession userSession = clientSessionManager.getUserSession(httpServletRequest);
            // A session already bound to the request is returned without asking the identity
            // provider again. Only the session cookie is re-sent.
            if (userSession != null) {
                // userSession found in cache, return it
                LOGGER.debug("found cached userSession");
                return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
            }

            LOGGER.debug("no cached userSession found; check IdentityProvider");
            userSession = identityProvider.requestUserSession(httpUserSessionRequest);

            if (userSession == null) {
                throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
            }
            // An identification already set by the identity provider is kept. Only sessions
            // without one get the identification built from this request.
            if (!userSession.getSensitiveCustomData().containsKey("userIdentificationObject")) {
                userSession.getSensitiveCustomData().put("userIdentificationObject", userIdentification);
            }

            // Impersonated logins are audited under the impersonator's name. Normal logins are
            // audited with the request's identification.
            if (userSession.hasImpersonator()) {
                UserAuditLog.info(userSession.getImpersonatorUsername(), "ImpersonateUser", "Impersonation of the user '" + userSession.getLoginName() + "'.");
            } else {
                UserAuditLog.info(userSession, "login", userIdentification.toString());
            }

            // The limit is checked before the new session is added, so the count covers only
            // existing sessions. For example, with a limit of 10 and 10 active sessions, a user
            // without the "bpcadmin" role is rejected. A "bpcadmin" user removes the first
            // existing session that also holds "bpcadmin", then is added, so the count stays at
            // 10. If no other such session exists, nothing is removed and the count reaches 11.
            if (clientSessionManager.getSessionCount() >= this.licenseServiceTracker.getService().getConcurrentUserLimit()) {
                if (!userSession.hasRole("bpcadmin")) {
                    // too many concurrent users
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED, "AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED");
                }
                // an admin may log in anyway; log out the first other admin session to stay within the limit
                for (ClientSession session : clientSessionManager.getAllSessions()) {
                    if (session.getUserSession().hasRole("bpcadmin")) {
                        UserAuditLog.warning(userSession, "logout", "Forced CCU limit logout");
                        clientSessionManager.removeSession(session.getUserSession().getSessionId(), true, identityProvider);
                        break;
                    }
                }
            }

            // add the user session to the list of active sessions
            clientSessionManager.addSession(userSession.getSessionId(), userSession);

            // check if the user has the role needed to work with BPC using the core module
            CoreModule coreModule = this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
            boolean userHasMandatoryRoleToAccessBPC = coreModule.isUserAllowedToAccessBPC(userSession);
            if (!userHasMandatoryRoleToAccessBPC) {
                // no mandatory role to access BPC found; remove userSession from current ones and throw authorization exception
                clientSessionManager.removeSession(userSession.getSessionId(), true, identityProvider);
                throw new IdentityProviderException(
                        CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "AUTHENTICATION_MANDATORY_ROLE_TO_ACCESS_BPC_MISSING"
                );
            }

            return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
        } catch (Exception ex) {
            // Plain authentication failures are logged as warnings without a stack trace. Every
            // other failure is logged as an error with the full exception.
            if(ex instanceof SystemException && ((SystemException) ex).isErrorCode(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED)) {
                LOGGER.warn("Check session failed: " + ex);
            } else {
                LOGGER.error("Check session failed", ex);
            }

            // Only form logins carry a "username" form parameter, so session checks (which have
            // null form params) never write to the authentication log or the failed-login audit
            // entry.
            if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null) {
                AUTHENTICATION_LOGGER.warn("user authentication failed - {}", userIdentification.toString());
            }

            // if a normal UI-based login fails, write a corresponding audit log entry
            if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null) {
                UserAuditLog.error(httpUserSessionRequest.getFormParam("username"), "login", userIdentification.toString());
            }

            // For user flow providers, an identity provider failure means the client's cookie no
            // longer maps to a valid session. The response is a 500 with the error map and a
            // cookie that deletes the session cookie. All other failures go through the common
            // error response.
            if (ex instanceof IdentityProviderException && identityProvider instanceof UserFlowIdentityProvider) {
                IdentityProviderException idpException = (IdentityProviderException) ex;
                // The language has to be set on the exception before asErrorResponseMap() is
                // called, because the common builder (which applies the language itself) is
                // bypassed here.
                idpException.setLanguage(ErrorResponseService.getBpcLanguage(hh));

                /*
                 * in case a user flow IDP is used and no valid userSession could be obtained,
                 * the session cookie is outdated and gets removed
                 */
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON)
                        .cookie(CookiesList.add(createDeleteCookie()).asArray())
                        .entity(idpException.asErrorResponseMap())
                        .build();
            } else {
                return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
            }
        }
    }

    /**
     * Creates a {@link NewCookie} for BPC that deletes the session cookie.
     *
     * @return A new cookie that deletes the session cookie
     */
    private NewCookie createDeleteCookie() {
        LOGGER.debug("createDeleteCookie");
        // The cookie name and path must match the ones used by createSessionCookie, or the browser
        // keeps the old cookie.
        String bpcCookieName = getBpcCookieName();
        String bpcClientPath = getBpcClientPathFromRelatedSetting(this.moduleManagerTracker);
        BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
        return bpcCookieCreator.createDeleteCookie();
    }

    /**
     * Creates a {@link NewCookie} for the given {@link UserSession}.
     *
     * @param userSession The user session to create the cookie for
     * @return A new cookie for the given {@link UserSession}
     */
    private NewCookie createSessionCookie(UserSession userSession) {
        LOGGER.debug("createSessionCookie userSession=...");
        String bpcCookieName = getBpcCookieName();
        String bpcClientPath = getBpcClientPathFromRelatedSetting(this.moduleManagerTracker);
        // The secure flag applies only to session cookies. Delete cookies are built without it.
        boolean secureBpcCookie = isSecureCookieFlagSetInRelatedSetting();
        BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
        return bpcCookieCreator.createSessionCookie(userSession, secureBpcCookie);
    }

    /**
     * Returns the BPC cookie name from the configured settings.
     *
     * @return The set BPC cookie name
     */
    private String getBpcCookieName() {
        LOGGER.debug("getBpcCookieName");
        return getBpcCookieName(this.coreBundleConfigurationTracker);
    }

    /**
     * Returns the BPC cookie name from the configured settings.
     *
     * @param coreBundleConfigurationTracker A {@link BpcServicesTracker} to get a {@link CoreBundleConfiguration} service object
     * @return The set BPC cookie name
     */
    public static String getBpcCookieName(BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker) {
        LOGGER.debug("getBpcCookieName coreBundleConfigurationTracker=...");
        String bpcCookieName;
        try {
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            bpcCookieName = coreBundleConfiguration.getCookieName();
        } catch (ServiceNotFoundException e) {
            LOGGER.error("Failed to get coreBundleConfiguration service", e);
            // If the configuration service is unavailable, a fixed default cookie name is used so
            // that cookies can still be set and deleted.
            bpcCookieName = "BPC_J_S";
        }
        return bpcCookieName;
    }

    /**
     * Returns the set flag for the secure cookie option.
     *
     * @return The flag for the secure cookie option
     */
    private boolean isSecureCookieFlagSetInRelatedSetting() {
        LOGGER.debug("isSecureCookieFlagSetInRelatedSetting");
        boolean secure;
        try {
            CoreBundleConfiguration coreBundleConfiguration = this.coreBundleConfigurationTracker.getService();
            secure = coreBundleConfiguration.isSecureCookieFlagSet();
            LOGGER.debug("Secure cookie flag: " + secure);
        } catch (ServiceNotFoundException e) {
            LOGGER.error("Failed to get coreBundleConfiguration service", e);
            // If the configuration service is unavailable, the secure flag defaults to off.
            secure = false;
        }
        return secure;
    }

    /**
     * Gets the full URL of the BPC frontend.
     *
     * @param req HTTP request
     * @return The full URL of the BPC frontend
     */
    private URI getBpcFrontendUrl(HttpServletRequest req) throws URISyntaxException {
        LOGGER.debug("getBpcFrontendUrl req={}", req);
        String bpcBaseUrl = getBpcBaseUrlFromRelatedSetting(this.moduleManagerTracker);
        String bpcClientPath = getBpcClientPathFromRelatedSetting(this.moduleManagerTracker);
        // The base URL and client path are joined with '/' as the separator.
        return new URI(StringUtil.glue(bpcBaseUrl, bpcClientPath, '/'));
    }

    /**
     * Returns the value of the core setting "bpcBaseUrl" or the default "http://localhost:8181".
     *
     * @return The value of the core setting "bpcBaseUrl" or the default "http://localhost:8181"
     */
    private static String getBpcBaseUrlFromRelatedSetting(BpcServicesTracker<ModuleManager> moduleManagerTracker) {
        LOGGER.debug("getBpcBaseUrlFromRelatedSetting moduleManagerTracker=...");
        String bpcBaseUrl;
        try {
            bpcBaseUrl = ((String) getCoreModule(moduleManagerTracker).getConfiguration().getSetting("bpcBaseUrl").getValue());
            LOGGER.debug("Found the 'bpcBaseUrl' value: {}", bpcBaseUrl);
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOGGER.error("Failed to get the value of the core setting 'bpcBaseUrl'.", ex);
            // Only a missing service or core module falls back to the default. A missing setting
            // is not caught here.
            bpcBaseUrl = "http://localhost:8181";
        }
        return bpcBaseUrl;
    }

    /**
     * Returns the value of the core setting "clientPath" or the default "/".
     *
     * @param moduleManagerTracker A {@link BpcServicesTracker} to get a {@link ModuleManager} service object
     * @return The value of the core setting "clientPath" or the default "/"
     */
    public static String getBpcClientPathFromRelatedSetting(BpcServicesTracker<ModuleManager> moduleManagerTracker) {
        LOGGER.debug("getBpcClientPathFromRelatedSetting moduleManagerTracker=...");
        String bpcClientPath;
        try {
            bpcClientPath = ((String) getCoreModule(moduleManagerTracker).getConfiguration().getSetting("clientPath").getValue());
            LOGGER.debug("Found the 'clientPath' value: {}", bpcClientPath);
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOGGER.error("Failed to get the value of the core setting 'clientPath'.", ex);
            // Falls back to the root path when the core module or module manager cannot be found.
            bpcClientPath = "/";
        }
        return bpcClientPath;
    }
}
