/*
 * Enforces per-endpoint access checks before a CXF JAX-RS resource method runs, driven by
 * annotations on the method about to be invoked. invoke reads that method from the exchange and
 * runs one guarded block per annotation in a fixed order: endpoint, user session, role, right,
 * role-or-right, then hardcoded basic auth. It calls the CXF invoker only when no block fails. The
 * blocks look up the user session through OSGi service trackers created in onStartup, so onStartup
 * must run before the first request. A failed check becomes an ErrorResponse returned as the
 * method result, and local flags keep the CSRF and IP pinning checks from repeating across blocks.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.CsrfTokenException;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.IpPinningException;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.AuthenticationEndpoint;
import de.solnotor.bpc.core.resource.BpcCookieCreator;
import de.solnotor.bpc.core.resource.CookiesList;
import de.solnotor.bpc.util.MapUtil;

import java.lang.reflect.Method;
import java.net.PasswordAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BpcJAXRSInvoker extends JAXRSInvoker {

    private static final Logger LOGGER = LogManager.getLogger(BpcJAXRSInvoker.class);

    /**
     * Used only by onStartup to build the service trackers; the constructor stores it and nothing
     * else.
     */
    private BundleContext bundleContext = null;

    /**
     * Each tracker field below stays null until onStartup runs, and invoke and the private checks
     * call getService on them.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    private BpcServicesTracker<IpPinningService> ipPinningServiceTracker;

    private BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;

    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public BpcJAXRSInvoker(BundleContext bundleContext) {
        LOGGER.info("BpcJAXRSInvoker bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type that invoke and its helpers need, all from the same
     * bundle context.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.ipPinningServiceTracker = new BpcServicesTracker<>(bundleContext, IpPinningService.class);
        this.csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

    }

    /**
     * Counterpart of onStartup; hands this instance to BpcServicesTracker.stopAll and leaves the
     * tracker fields assigned.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns either the resource method's result from the CXF invoker, or a MessageContentsList
     * holding an ErrorResponse when an annotation check fails, so a rejected call still reaches
     * the caller as a normal return value rather than an exception.
     */
    @Override
    public Object invoke(Exchange exchange, Object requestParams, Object resourceObject) {
        LOGGER.info("invoke exchange={}, requestParams=..., resourceObject={}", exchange, resourceObject);

        // CXF stores the matched resource operation in the exchange before invoking, and every
        // annotation below is read from the Java method it names.
        OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
        Method method = ori.getMethodToInvoke();

        // The skip flags come from annotations, and the done flags make the CSRF and IP pinning
        // checks run at most once per request even when several annotations apply. For example,
        // with both BpcUserSessionRequired and BpcRoleRequired, CSRF is checked in the session
        // block, flagged as done and passed over in the role block.
        boolean skipCsrfTokenCheck = false;
        boolean csrfTokenCheckAlreadyDone = false;
        boolean skipIpPinningCheck = false;
        boolean ipPinningCheckAlreadyDone = false;

        // check SkipIpPinning
        if (method.isAnnotationPresent(BpcEndpoint.class)) {

            // Headers are fetched before the try so the catch can choose the error response
            // language; they are null when the exchange has no in message.
            HttpHeaders httpHeaders = this.getHttpHeaders(exchange);

            try {
                // skipIpPinningCheck is set only here but read by every later block, so on a
                // method without BpcEndpoint, IP pinning runs in each later block that finds a
                // session.
                BpcEndpoint bpcEndpointAnnotation = method.getAnnotation(BpcEndpoint.class);

                // calculate skipping the IP pinning check
                skipIpPinningCheck = bpcEndpointAnnotation.skipIpPinningCheck();

                //------------------------------------------------------------------------------------------------------
                // Get the current user session, if possible, and check the IP pinning.
                //------------------------------------------------------------------------------------------------------

                HttpServletRequest httpServletRequest = this.getHttpServletRequest(exchange);
                // Under BpcEndpoint alone, a missing servlet request or user session is not an
                // error; the block then ends without any check and later annotations decide.
                if (httpServletRequest != null) {
                    UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

                    if (userSession != null) {
                        // check IP pinning
                        if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
                            // The finally marks the check as done even when it throws, but a throw
                            // leaves through the catch and returns an error, so the flag only
                            // matters to later blocks after a passed check.
                            try {
                                this.checkIpPinning(exchange, userSession);
                                ipPinningCheckAlreadyDone = true;
                            } finally {
                                ipPinningCheckAlreadyDone = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("BPC endpoint check failed.", ex);
                // The error is returned as the invocation result and super.invoke is never
                // reached; the cookie list is non-null only for an IP pinning failure.
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .cookies(this.createErrorResponseCookies(ex))
                        .build());
            }
        }

        // check BpcUserSession
        if (method.isAnnotationPresent(BpcUserSessionRequired.class)) {

            HttpHeaders httpHeaders = this.getHttpHeaders(exchange);

            try {
                BpcUserSessionRequired userSessionRequiredAnnotation = method.getAnnotation(BpcUserSessionRequired.class);
                // Any value other than "false", ignoring case, skips CSRF: "FALSE" keeps the
                // check, while "true" or "yes" skips it. Only this annotation sets the flag, and
                // the role and right blocks below read it too.
                skipCsrfTokenCheck = !userSessionRequiredAnnotation.skipCsrfCheck().equalsIgnoreCase("false");

                //------------------------------------------------------------------------------------------------------
                // Get the current user session, and in that cases also check the CSRF token and IP pinning.
                //------------------------------------------------------------------------------------------------------

                HttpServletRequest httpServletRequest = this.getHttpServletRequest(exchange);
                // Unlike the BpcEndpoint block, a missing request raises UNEXPECTED and a missing
                // session raises AUTHENTICATION_UNAUTHORIZED; both are caught below and turned
                // into an error response.
                if (httpServletRequest != null) {
                    UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

                    // The BPC access check runs before CSRF and IP pinning, so a user without BPC
                    // access gets the role-check error even when the token or address would also
                    // fail.
                    if (userSession != null) {
                        // check if the current authenticated user may access the BPC system
                        this.checkIfUserCanAccessBPC(userSession);

                        // check CSRF token
                        if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
                            // CSRF is checked before IP pinning, so a request failing both ends
                            // with CsrfTokenException and therefore gets no delete cookie.
                            try {
                                this.checkCsrfToken(exchange, userSession);
                                csrfTokenCheckAlreadyDone = true;
                            } finally {
                                csrfTokenCheckAlreadyDone = true;
                            }

                        }

                        // check IP pinning
                        if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
                            try {
                                this.checkIpPinning(exchange, userSession);
                                ipPinningCheckAlreadyDone = true;
                            } finally {
                                ipPinningCheckAlreadyDone = true;
                            }
                        }
                    } else {
                        throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
                    }
                } else {
                    throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user session check.");
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("BPC user session check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .cookies(this.createErrorResponseCookies(ex))
                        .build());
            }
        }

        // check BpcRoleRequired
        if (method.isAnnotationPresent(BpcRoleRequired.class)) {

            HttpHeaders httpHeaders = this.getHttpHeaders(exchange);

            try {
                BpcRoleRequired roleRequiredAnnotation = method.getAnnotation(BpcRoleRequired.class);
                String requiredRole = roleRequiredAnnotation.role();
                String errorMessage = roleRequiredAnnotation.message();

                //------------------------------------------------------------------------------------------------------
                // Get the current user session, check the user role and in that cases also check the CSRF token and IP pinning.
                //------------------------------------------------------------------------------------------------------

                HttpServletRequest httpServletRequest = this.getHttpServletRequest(exchange);
                // Each block fetches the servlet request and session again instead of reusing the
                // previous block's lookup.
                if (httpServletRequest != null) {
                    UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

                    if (userSession != null) {
                        // check if the current authenticated user may access the BPC system
                        this.checkIfUserCanAccessBPC(userSession);

                        // check the current user role
                        if (!userSession.hasRole(requiredRole)) {
                            // The required role goes into the error's detail map so the response
                            // can name what was missing.
                            throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRole", requiredRole));
                        }

                        // check CSRF token
                        if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
                            // With BpcRoleRequired and no BpcUserSessionRequired,
                            // skipCsrfTokenCheck stays false, so CSRF is always checked here when
                            // a session exists.
                            try {
                                this.checkCsrfToken(exchange, userSession);
                                csrfTokenCheckAlreadyDone = true;
                            } finally {
                                csrfTokenCheckAlreadyDone = true;
                            }
                        }

                        // check IP pinning
                        if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
                            try {
                                this.checkIpPinning(exchange, userSession);
                                ipPinningCheckAlreadyDone = true;
                            } finally {
                                ipPinningCheckAlreadyDone = true;
                            }
                        }
                    } else {
                        throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
                    }
                } else {
                    throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user role check.");
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("BPC role check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .cookies(this.createErrorResponseCookies(ex))
                        .build());
            }
        }

        // check BpcRightRequired
        if (method.isAnnotationPresent(BpcRightRequired.class)) {

            HttpHeaders httpHeaders = this.getHttpHeaders(exchange);

            try {
                BpcRightRequired rightRequiredAnnotation = method.getAnnotation(BpcRightRequired.class);
                String requiredRight = rightRequiredAnnotation.right();
                String errorMessage = rightRequiredAnnotation.message();

                //------------------------------------------------------------------------------------------------------
                // Get the current user session, check the user right and in that cases also check the CSRF token and IP pinning.
                //------------------------------------------------------------------------------------------------------

                HttpServletRequest httpServletRequest = this.getHttpServletRequest(exchange);
                if (httpServletRequest != null) {
                    UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

                    if (userSession != null) {
                        // check if the current authenticated user may access the BPC system
                        this.checkIfUserCanAccessBPC(userSession);

                        // check the current user right
                        if (!userSession.hasRight(requiredRight)) {
                            // A missing right uses its own error code, with the required right in
                            // the detail map.
                            throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight));
                        }

                        // check CSRF token
                        if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
                            try {
                                this.checkCsrfToken(exchange, userSession);
                                csrfTokenCheckAlreadyDone = true;
                            } finally {
                                csrfTokenCheckAlreadyDone = true;
                            }
                        }

                        // check IP pinning
                        if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
                            try {
                                this.checkIpPinning(exchange, userSession);
                                ipPinningCheckAlreadyDone = true;
                            } finally {
                                ipPinningCheckAlreadyDone = true;
                            }
                        }
                    } else {
                        throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
                    }
                } else {
                    throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user right check.");
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("BPC right check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .cookies(this.createErrorResponseCookies(ex))
                        .build());
            }
        }

        // check BpcRoleOrRightRequired
        if (method.isAnnotationPresent(BpcRoleOrRightRequired.class)) {

            HttpHeaders httpHeaders = this.getHttpHeaders(exchange);

            try {
                BpcRoleOrRightRequired roleOrRightRequiredAnnotation = method.getAnnotation(BpcRoleOrRightRequired.class);
                String requiredRight = roleOrRightRequiredAnnotation.right();
                String requiredRole = roleOrRightRequiredAnnotation.role();
                String errorMessage = roleOrRightRequiredAnnotation.message();

                //------------------------------------------------------------------------------------------------------
                // Get the current user session, check the user role or right and in that cases also check the CSRF token and IP pinning.
                //------------------------------------------------------------------------------------------------------

                HttpServletRequest httpServletRequest = this.getHttpServletRequest(exchange);
                if (httpServletRequest != null) {
                    UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

                    if (userSession != null) {
                        // check if the current authenticated user may access the BPC system
                        this.checkIfUserCanAccessBPC(userSession);

                        // check the current user right or role
                        if (!(userSession.hasRight(requiredRight) || userSession.hasRole(requiredRole))) {
                            // Either value is enough: a user holding the role but not the right
                            // passes. A failure uses the right-check error code and carries both
                            // values.
                            throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight, "requiredRole", requiredRole));
                        }

                        // check CSRF token
                        if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
                            try {
                                this.checkCsrfToken(exchange, userSession);
                                csrfTokenCheckAlreadyDone = true;
                            } finally {
                                csrfTokenCheckAlreadyDone = true;
                            }
                        }

                        // check IP pinning
                        if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
                            try {
                                this.checkIpPinning(exchange, userSession);
                                ipPinningCheckAlreadyDone = true;
                            } finally {
                                ipPinningCheckAlreadyDone = true;
                            }
                        }
                    } else {
                        // Same condition as the other blocks, but the message reads "User session
                        // missing." rather than "Client session missing.".
                        throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User session missing.");
                    }
                } else {
                    throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user role or right check.");
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("BPC role or right check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .cookies(this.createErrorResponseCookies(ex))
                        .build());
            }
        }

        // check BpcHardcodedBasicAuthentication
        if (method.isAnnotationPresent(BpcHardcodedBasicAuthentication.class)) {

            // Headers start as null outside the try and are assigned inside it, so an exception
            // raised before that assignment leaves them null for the catch.
            HttpHeaders httpHeaders = null;
            try {
                BpcHardcodedBasicAuthentication hardcodedBasicAuthenticationAnnotation = method.getAnnotation(BpcHardcodedBasicAuthentication.class);
                String hardcodedUsername = hardcodedBasicAuthenticationAnnotation.username();
                String hardcodedPassword = hardcodedBasicAuthenticationAnnotation.password();

                httpHeaders = this.getHttpHeaders(exchange);

                // The credentials are parsed from the request headers, and a null result counts as
                // missing credentials.
                PasswordAuthentication basicAuthCredentials = BasicAuthCredentialsProvider.getBasicAuthCredentials(httpHeaders);
                // Both fields must match exactly and case-sensitively; the password's char array
                // is turned into a String only for this comparison.
                if (basicAuthCredentials == null
                        || !hardcodedUsername.equals(basicAuthCredentials.getUserName())
                        || !hardcodedPassword.equals(new String(basicAuthCredentials.getPassword()))
                ) {
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
                }
            } catch (Exception ex) {
                // this is an error before the bpc request was processed
                LOGGER.error("Basic auth check failed.", ex);
                // Unlike the session-based blocks, this error response carries no cookies.
                return new MessageContentsList(ErrorResponse.forException(ex)
                        .languageFrom(httpHeaders)
                        .build());
            }
        }

        // Reached only when every annotation block present on the method passed; a method with
        // none of these annotations comes straight here.
        Object invoke = super.invoke(exchange, requestParams, resourceObject);
        return invoke;
    }

    /**
     * Returns null for every exception except IpPinningException, including CsrfTokenException and
     * SystemException, so only an IP pinning failure clears the client cookie.
     */
    private NewCookie[] createErrorResponseCookies(Exception ex) {

        if (ex instanceof IpPinningException) {
            // only an IP pinning failure deletes the client cookie
            String bpcCookieName = AuthenticationEndpoint.getBpcCookieName(coreBundleConfigurationTracker);
            String bpcClientPath = AuthenticationEndpoint.getBpcClientPathFromRelatedSetting(moduleManagerTracker);
            // The name and path are read through the trackers so the delete cookie matches the
            // client cookie, since a browser removes a cookie only when both name and path match.
            BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
            NewCookie deleteCookie = bpcCookieCreator.createDeleteCookie();
            return CookiesList.add(deleteCookie).asArray();
        }

        return null;
    }

    /**
     * Delegates the decision to CoreModule, looked up through the module manager; a refusal is
     * reported with the role-check error code. Every session-based block calls it, but the
     * BpcEndpoint block does not.
     */
    private void checkIfUserCanAccessBPC(UserSession userSession) throws SystemException {
        CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
        if (!coreModule.isUserAllowedToAccessBPC(userSession)) {
            throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED,
                    "Mandatory role to access BPC is missing.");
        }
    }

    private void checkCsrfToken(Exchange exchange, UserSession userSession)
            throws CsrfTokenException, ServiceNotFoundException {

        HttpServletRequest relatedServletRequest = this.getHttpServletRequest(exchange);
        // A missing servlet request only logs and returns, so the CSRF check passes silently;
        // invoke's blocks have already looked up the same request before calling here.
        if (relatedServletRequest == null) {
            LOGGER.error("Skipping the CSRF token check due to a missing http servlet request. " +
                    "Please inform the BPC developers. There must be a change due to a Karaf update.");
            return;
        }

        // CsrfTokenService judges the request against the session, and a false result becomes
        // CsrfTokenException, which the calling block in invoke catches.
        if (!csrfTokenServiceTracker.getService().isValidRequest(relatedServletRequest, userSession)) {
            throw new CsrfTokenException();
        }
    }

    private void checkIpPinning(Exchange exchange, UserSession userSession)
            throws IpPinningException, ServiceNotFoundException {

        HttpServletRequest relatedServletRequest = this.getHttpServletRequest(exchange);
        // Same silent skip as the CSRF check when the servlet request cannot be found.
        if (relatedServletRequest == null) {
            LOGGER.error("Skipping the IP pinning check due to a missing http servlet request. " +
                    "Please inform the BPC developers. There must be a change due to a Karaf update.");
            return;
        }

        // This IpPinningException is the one case createErrorResponseCookies answers with a delete
        // cookie.
        if (!ipPinningServiceTracker.getService().isValidRequest(relatedServletRequest, userSession)) {
            throw new IpPinningException();
        }
    }

    /**
     * Builds a new HttpHeadersImpl over the in message on each call; returns null when the
     * exchange has no in message.
     */
    private HttpHeaders getHttpHeaders(Exchange exchange) {
        LOGGER.info("getHttpHeaders exchange={}", exchange);

        Message inMessage = exchange.getInMessage();
        if (inMessage != null) {
            HttpHeaders headers = new HttpHeadersImpl(inMessage);
            return headers;
        }
        return null;
    }

    private HttpServletRequest getHttpServletRequest(Exchange exchange) {
        LOGGER.info("getHttpServletRequest exchange={}", exchange);

        Message inMessage = exchange.getInMessage();
        if (inMessage != null) {
            // Reads the servlet request that CXF's HTTP transport stores in the message under this
            // key; it is null when the key is absent.
            HttpServletRequest servletRequest = (HttpServletRequest) inMessage.get("HTTP.REQUEST");
            return servletRequest;
        }
        return null;
    }

}
