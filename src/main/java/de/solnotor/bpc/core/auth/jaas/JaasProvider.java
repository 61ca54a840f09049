/*
 * Authenticates users through a JAAS login context, keeps the resulting sessions in an in-memory
 * map keyed by session id, and exposes user, organisation, role and right management on top of
 * whatever Karaf BackingEngine matches the configured login module. Login builds a JaasSession
 * from the LoginContext, adds principals from an optional fallback handler, and registers the
 * session so later checkSession calls can find it. Session checks first consult the map and then,
 * if the backing engine is an ExtBackingEngine, ask it to confirm or restore the session. Every
 * management call looks up the backing engine again and delegates to it. If the engine cannot do
 * the operation, some calls fall back to the fallback handler and the rest raise an
 * unsupported-operation exception. All writes to the engine are serialised on one static lock.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.BackingEngineNotFoundException;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitUserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import static de.solnotor.bpc.core.exception.CoreErrorCode.AUTHENTICATION_UNAUTHORIZED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.IDENTITY_PROVIDER_CONFIG;
import static de.solnotor.bpc.core.exception.CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION;
import static de.solnotor.bpc.core.exception.CoreErrorCode.IM_EXCEPTION;
import static de.solnotor.bpc.util.Generic.getValueOrDefault;
import static de.solnotor.bpc.util.MapUtil.mapOf;

/**
 * Acts at once as login provider, identity manager and holder of a fallback handler, so one
 * instance answers both authentication and user-administration requests for a single JAAS login
 * context id.
 */
public class JaasProvider implements IdentityProvider, IdentityManager, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(JaasProvider.class);
    public static final String KARAF = "karaf";
    public static final String INUBIT = "inubit";
    public static final String JDBC = "jdbc";

    /**
     * Used to find BackingEngineFactory services and to get and release them for each lookup.
     */
    private final BundleContext bundleContext;
    /**
     * The map is a synchronized wrapper around a HashMap, and entries leave it only on logout,
     * update, or when an expired session is checked.
     */
    private final Map<String, UserSession> sessionMap;
    /**
     * Read only when a session is created in login, where the value is handed to the JaasSession
     * constructor.
     */
    private int sessionExpirationInMinutes;

    private final String loginContextId;
    /**
     * Stays null until the setter is called. While it is null, every branch that would fall back
     * to it throws an unsupported-operation exception instead, and login adds no extra principals.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;
    private final CoreBundleConfiguration coreBundleConfiguration;

    /**
     * Static, so every JaasProvider loaded by the same class loader shares it. It serialises all
     * engine writes and password changes against each other, while read-only lookups such as
     * getUser or getRoles take no lock.
     */
    private static final Object BACKING_ENGINE_LOCK = new Object();


    /**
     * The configuration is not logged in full because it is only shown as an ellipsis in the
     * message.
     */
    public JaasProvider(BundleContext bundleContext, String loginContextId, int sessionExpirationInMinutes, CoreBundleConfiguration coreBundleConfiguration) {
        LOGGER.info("JaasProvider bundleContext={}, loginContextId={}, sessionExpirationInMinutes={}, coreBundleConfiguration=...", bundleContext, loginContextId, sessionExpirationInMinutes);
        this.bundleContext = bundleContext;
        // A synchronized wrapper makes single get, put and remove calls atomic across request
        // threads. A compound step such as a get followed by a remove in checkSession is not
        // atomic as a whole.
        this.sessionMap = Collections.synchronizedMap(new HashMap<>());
        this.loginContextId = loginContextId;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
        this.coreBundleConfiguration = coreBundleConfiguration;
    }

    /**
     * Only logs. Cached sessions stay in the map and are not destroyed here.
     */
    public void destroy() {
        LOGGER.info("destroy");
    }

    public String getLoginContextId() {
        return loginContextId;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    /**
     * Sessions already created keep the expiration they were built with, because login passes this
     * int to JaasSession by value. Only later logins see the new value.
     */
    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    /**
     * Claims sessions created by this provider (JaasSession) and sessions of the inubit type, so a
     * caller can route a session back to this provider.
     */
    @Override
    public boolean isOwner(UserSession userSession) {
        return userSession instanceof JaasSession || userSession instanceof InubitUserSession;
    }

    /**
     * A null session yields null. Otherwise only the session id is used, and the result comes from
     * the map and the backing engine rather than from the passed object.
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);
        if (userSession == null) return null;
        String sessionId = userSession.getSessionId();
        return checkSession(sessionId);
    }

    /**
     * Returns the cached session if it has not expired and the engine does not reject it. With no
     * cached entry, it returns a session restored from an ExtBackingEngine, or null. Engine
     * problems are only logged at debug level, so a cached session that is still valid is returned
     * even when the engine lookup fails or does not support session checks.
     */
    private UserSession checkSession(String sessionId) {
        LOGGER.debug("checkSession");
        if (sessionId == null) return null;
        UserSession userSession = sessionMap.get(sessionId);

        if(userSession != null) {
            // Milliseconds left until expiry. For example, an expiration at 1,000,000 ms and a
            // current time of 1,000,500 ms give diff = -500, so the entry is removed and null is
            // returned. A diff of exactly 0 counts as expired too.
            long diff = userSession.getExpirationDate().getTime() - (new Date()).getTime();
            if(diff <= 0) {
                LOGGER.debug("session expired");
                sessionMap.remove(sessionId);
                userSession = null;
            }
            else {
                // Only an ExtBackingEngine can veto a session that is still valid by time. Plain
                // Karaf engines leave the cached decision unchanged.
                LOGGER.debug("try to check via BackingEngine");
                try {
                    BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                    if(backingEngine instanceof ExtBackingEngine) {
                        ExtBackingEngine extBackingEngine = (ExtBackingEngine)backingEngine;
                        // A false answer removes the session from the map, so the next check for
                        // this id goes through the not-cached branch and may ask the engine for a
                        // fresh session.
                        boolean sessionOk = extBackingEngine.checkSession(sessionId);
                        if(!sessionOk) {
                            LOGGER.info("BackingEngine returned false on session check; Session will be destroyed");
                            sessionMap.remove(sessionId);
                            userSession = null;
                        }
                        else {
                            LOGGER.debug("session is ok");
                        }
                    }
                    else {
                        LOGGER.debug("didn't find appropriate ExtBackingEngine");
                    }
                }
                catch (BackingEngineNotFoundException ex) {
                    // No engine means the time-based check alone decides, and the session is kept.
                    LOGGER.debug("no BackingEngine found");
                }
                catch (IdentityProviderException ipe) {
                    LOGGER.debug("IdentityProviderException",ipe);
                }
                catch (UnsupportedOperationException uoe) {
                    LOGGER.debug("session check not supported by BackingEngine");
                }
            }
        }
        else {
            // This branch lets a session created elsewhere, for example after this map was lost,
            // become known here when an ExtBackingEngine can supply it by id.
            LOGGER.debug("no session found in cache, check BackingEngine");
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if(backingEngine instanceof ExtBackingEngine) {
                    ExtBackingEngine extBackingEngine = (ExtBackingEngine)backingEngine;
                    userSession = extBackingEngine.getSession(sessionId);
                    if(userSession != null) {
                        LOGGER.info("BackingEngine returned an session ; Session will be added");
                        // Caching the restored session means later checks take the expiry path
                        // above instead of asking the engine again.
                        sessionMap.put(sessionId,userSession);
                    }
                    else {
                        LOGGER.debug("no session from BackingEngine");
                    }
                }
                else {
                    LOGGER.debug("didn't find appropriate ExtBackingEngine");
                }
            }
            catch (BackingEngineNotFoundException ex) {
                LOGGER.debug("no BackingEngine found");
            }
            catch (IdentityProviderException ipe) {
                LOGGER.debug("IdentityProviderException",ipe);
            }
            catch (UnsupportedOperationException uoe) {
                LOGGER.debug("session check not supported by BackingEngine");
            }
        }
        // Null when the id was null, expired, rejected, or unknown to both the map and the engine.
        return userSession;
    }

    /**
     * A null password fails at toCharArray with a NullPointerException before any JAAS call. The
     * tenant is stored in the callback handler so the login modules can read it.
     */
    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        LOGGER.debug("login");
        BpcCallbackHandler cbh = new BpcCallbackHandlerImpl();
        cbh.setPassword(password.toCharArray());
        cbh.setUsername(username);
        cbh.setTenant(tenant);
        return login(cbh);
    }

    /**
     * Runs the JAAS login, enriches the authenticated Subject, wraps it in a JaasSession, and
     * caches the session. The same handler object is kept inside the session, which is what later
     * lets updateSession log in again without asking for credentials.
     */
    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        LOGGER.debug("login");
        try {
            // The login context id selects the login module chain in the JAAS Configuration. A
            // failed authentication surfaces as a LoginException from login().
            LoginContext lc = new LoginContext(loginContextId, bpcCallbackHandler);
            lc.login();
            // Principals are added to the Subject before the JaasSession is built, so role and
            // right checks on the session, including the bpcNoFrontend check below, also see
            // groups, roles and rights supplied by the fallback handler.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                Set<Organisation> userOrganisations = unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(bpcCallbackHandler.getUsername());
                for (Organisation userOrganisation : userOrganisations) {
                    lc.getSubject().getPrincipals().add(new GroupPrincipal(userOrganisation.getName()));
                }
                Set<Role> userRoles = unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(bpcCallbackHandler.getUsername());
                for (Role userRole : userRoles) {
                    lc.getSubject().getPrincipals().add(new RolePrincipal(userRole.getName()));
                }
                Set<Right> userRights = unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(bpcCallbackHandler.getUsername());
                for (Right userRight : userRights) {
                    lc.getSubject().getPrincipals().add(new RightPrincipal(userRight.getName()));
                }
            }
            // getBackingEngine may return null when no matching factory exists, and that null is
            // passed to the session as is. An engine lookup error aborts the login as an
            // IdentityProviderException.
            JaasSession session = new JaasSession(lc,bpcCallbackHandler, getBackingEngine(), sessionExpirationInMinutes);
            // The role check happens after authentication but before the session is put in the
            // map, so a user with this role never obtains a cached session id.
            if (session.hasRole("bpcNoFrontend")) {
                LOGGER.warn("Login denied because user has role bpcNoFrontend");
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE", MapUtil.mapOf("role", "bpcNoFrontend"));
            }
            sessionMap.put(session.getSessionId(),session);
            return session;
        }
        catch (IdentityProviderException ex) {
            // Rethrown unchanged so that the generic Exception handler below does not rewrap the
            // role-check failure as UNEXPECTED. This only works because this catch comes first.
            throw ex;
        } catch (LoginException ex) {
            LOGGER.error("Error login", ex);
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
        catch (Exception ex) {
            LOGGER.error("Unexpected error login",ex);
            throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    /**
     * Switches tenant by logging in again with the credentials kept in the old session's callback
     * handler. Sessions not created by this provider's login are refused with
     * IDENTITY_PROVIDER_CONFIG.
     */
    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOGGER.debug("updateSession");
        if(!(oldSession instanceof JaasSession)) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        }
        JaasSession oldJaasSession = (JaasSession)oldSession;
        if(oldJaasSession.getBpcCallbackHandler() == null) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        }
        BpcCallbackHandler bpcCallbackHandler = oldJaasSession.getBpcCallbackHandler();
        // Mutates the handler shared with the old session, so the old JaasSession object now
        // reports the new tenant in its handler as well.
        bpcCallbackHandler.setTenant(newTenant);
        UserSession newSession = login(bpcCallbackHandler);
        // Removal happens only after the new login succeeded, so a failed re-login leaves the old
        // session in the map. The old session is removed without calling its destroy method,
        // unlike logout.
        sessionMap.remove(oldSession.getSessionId());
        return newSession;
    }

    @Override
    public void logout(String sessionId)  {
        LOGGER.debug("logout");
        // remove returns the entry in one atomic call, so two concurrent logouts of the same id
        // destroy the session at most once. Unknown or null ids do nothing.
        UserSession session = sessionMap.remove(sessionId);
        if(session != null) {
            session.destroy();
        }
    }

    /**
     * Answers whether updateUserPassword(userName, oldPassword, newPassword) can work with the
     * current engine. Properties engines are handled directly through reflection on Karaf
     * internals. Other engines need both methods declared on their own class.
     */
    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        LOGGER.info("canUpdateUserPasswords");
        // A lookup error propagates as IdentityProviderException, while a missing engine simply
        // means false.
        BackingEngine backingEngine = getBackingEngine();
        if(backingEngine == null) {
            return false;
        }
        if(backingEngine instanceof PropertiesBackingEngine) {
            return true;
        }
        try {
            // getDeclaredMethod sees only methods declared on the engine's concrete class, not
            // inherited ones. It either returns a Method or throws NoSuchMethodException, so the
            // catch below decides the false case.
            boolean checkPasswordMethodExists = backingEngine.getClass().getDeclaredMethod("checkPassword", new Class[] { String.class, String.class, }) != null;
            boolean updatePasswordMethodExists = backingEngine.getClass().getDeclaredMethod("updatePassword", new Class[] { String.class, String.class, }) != null;
            return checkPasswordMethodExists && updatePasswordMethodExists;
        } catch (NullPointerException | NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * The self-service password change, which requires the old password to match. It runs under
     * the shared lock so the check and the write are not interleaved with other engine writes.
     */
    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        LOGGER.info("updateUserPassword userName={}, oldPassword=..., newPassword=...", userName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();

                if(backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine)backingEngine;
                    // Passing false means the stored value must match through Karaf's encryption
                    // support. A plain-text match alone is not accepted here.
                    if(!checkUserPassword(propertiesBackingEngine, userName, oldPassword, false)) {
                        throw new IdentityProviderException(AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                    }
                    updateUserPassword(propertiesBackingEngine, userName, newPassword);
                }
                else {
                    // For non-properties engines, the same two reflectively looked-up methods that
                    // canUpdateUserPasswords checked are invoked. A missing method ends in the
                    // generic handler as UNEXPECTED.
                    Method checkPasswordMethod = backingEngine.getClass().getDeclaredMethod("checkPassword", new Class[] { String.class, String.class, });
                    // invoke boxes a boolean result, so the comparison with Boolean.FALSE rejects
                    // a mismatch. A null result would throw NullPointerException and end as
                    // UNEXPECTED.
                    if(checkPasswordMethod.invoke(backingEngine, userName, oldPassword).equals(Boolean.FALSE)) {
                        throw new IdentityProviderException(AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                    }
                    Method updatePasswordMethod = backingEngine.getClass().getDeclaredMethod("updatePassword", new Class[] { String.class, String.class, });
                    updatePasswordMethod.invoke(backingEngine, userName, newPassword);
                }
            } catch (IdentityProviderException ex) {
                // Keeps the mismatch error with its AUTHENTICATION_UNAUTHORIZED code instead of
                // letting the generic handler turn it into UNEXPECTED.
                throw ex;
            } catch (UnsupportedOperationException ex) {
                throw new IdentityProviderException(IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
            }
        }
    }

    /**
     * Resolves an HTTP request to a session. The session cookie is tried first, and form login is
     * tried only when the cookie does not name a live session. Any other request type is rejected
     * with IllegalArgumentException rather than IdentityProviderException.
     */
    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOGGER.debug("requestUserSession");
        if (!(userSessionRequest instanceof HttpUserSessionRequest)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }
        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;
        // The cookie name comes from the core bundle configuration. A missing cookie gives a null
        // id, which checkSession turns into null.
        String sessionId = httpUserSessionRequest.getCookieValue(coreBundleConfiguration.getCookieName());
        UserSession userSession =  checkSession(sessionId);
        if (userSession == null) {
            String username = httpUserSessionRequest.getFormParam("username");
            String password = httpUserSessionRequest.getFormParam("password");
            // Both form fields must be present. Otherwise the method returns null, meaning no
            // session, instead of attempting a login.
            if (username != null && password != null) {
                // The tenant form parameter is passed through getValueOrDefault with an empty
                // string as the default. A failed login propagates as IdentityProviderException.
                userSession = login(getValueOrDefault(httpUserSessionRequest.getFormParam("tenantname"), ""), username, password);
            }
        }
        return userSession;
    }

    /**
     * Finds the BackingEngine for the login modules of loginContextId by matching the package of
     * each module class against the package of each registered BackingEngineFactory. The first
     * match across modules and factories wins. Returns null when no factory is registered or none
     * matches.
     */
    private BackingEngine getBackingEngineOfCurrentLoginModule() throws InvalidSyntaxException {
        LOGGER.debug("getBackingEngineOfCurrentLoginModule");
        // A null filter returns every factory service. OSGi returns null rather than an empty
        // collection when none is registered.
        Collection<ServiceReference<BackingEngineFactory>> backingEngineFactoryReferences = bundleContext.getServiceReferences(BackingEngineFactory.class, null);
        if (backingEngineFactoryReferences == null) {
            return null;
        }
        // Reading the JAAS Configuration runs as a privileged action so that a security manager
        // checks only this code's permissions and not those of its callers.
        Configuration config = AccessController.doPrivileged(new PrivilegedAction<Configuration>() {
            public Configuration run() {
                return Configuration.getConfiguration();
            }

        });
        // An id with no configured entries makes the for-loop below fail with a
        // NullPointerException, which the callers wrap as an IDENTITY_PROVIDER_CONFIG error.
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(loginContextId);
        LOGGER.debug("loginContextId: " + loginContextId);
        for (AppConfigurationEntry entry : entries) {

            // Karaf-managed login modules carry their real class name in this option. An entry
            // without it yields null, and the substring call below then fails.
            String loginModuleClassName = (String)entry.getOptions().get("org.apache.karaf.jaas.module");
            LOGGER.info("loginModuleClassName = {}", loginModuleClassName);
            // Package of the module class. For example,
            // org.apache.karaf.jaas.modules.properties.PropertiesLoginModule gives
            // org.apache.karaf.jaas.modules.properties, so only a factory class in that package is
            // used. A name without a dot makes lastIndexOf return -1, and substring throws.
            String loginModulePackageName = loginModuleClassName.substring(0,loginModuleClassName.lastIndexOf('.'));
            LOGGER.info("loginModulePackageName = {}", loginModulePackageName);
            Map<String,?> loginModuleOptions = entry.getOptions();
            LOGGER.info("loginModuleOptions = {}", loginModuleOptions);

            for (ServiceReference<BackingEngineFactory> backingEngineFactoryReference : backingEngineFactoryReferences) {
                try {
                    // Each factory is fetched and released within one iteration. The finally block
                    // runs even when a match returns, so the service use count returns to its
                    // previous value.
                    BackingEngineFactory backingEngineFactory = bundleContext.getService(backingEngineFactoryReference);
                    String backingEngineFactoryPackageName = backingEngineFactory.getClass().getPackage().getName();
                    LOGGER.info("backingEngineFactory package = {}", backingEngineFactoryPackageName);
                    if(backingEngineFactoryPackageName.equals(loginModulePackageName)) {
                        LOGGER.info("backingEngineFactory = {}", backingEngineFactory);
                        // The module's own options are given to the factory, so the engine works
                        // on the same store, such as the same users file, as the login module.
                        BackingEngine backingEngine = backingEngineFactory.build(loginModuleOptions);
                        return backingEngine;
                    }
                } finally {
                    bundleContext.ungetService(backingEngineFactoryReference);
                }
            }
        }
        return null;

    }

    /**
     * Lookup variant that may return null when nothing matches. Any lookup failure, including bad
     * configuration as described above, becomes an IdentityProviderException with
     * IDENTITY_PROVIDER_CONFIG.
     */
    private BackingEngine getBackingEngine() throws IdentityProviderException {
        LOGGER.debug("getBackingEngine");
        try {
            return getBackingEngineOfCurrentLoginModule();
        } catch (Exception ex) {
            throw new IdentityProviderException(IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE", ex);
        }
    }

    /**
     * Lookup variant used by every management call. A missing engine is reported instead of being
     * returned as null, so callers never dereference a null engine.
     */
    private BackingEngine getBackingEngineOrThrowExceptionWhenMissing() throws IdentityProviderException, BackingEngineNotFoundException {
        LOGGER.debug("getBackingEngineOrThrowExceptionWhenMissing");
        try {
            BackingEngine result = getBackingEngineOfCurrentLoginModule();
            if (result == null) {
                throw new BackingEngineNotFoundException(IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            return result;
        } catch (Exception ex) {
            throw new IdentityProviderException(IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE", ex);
        }
    }

    /**
     * Each single-argument overload in this class delegates with a null requesting session, which
     * engines implementing IdentityManager receive unchanged.
     */
    @Override
    public User getUser(String userId) throws IdentityManagerException {
        return getUser(null, userId);
    }

    /**
     * Read operations follow one pattern. Engines that implement IdentityManager themselves get
     * the call with the requesting session. Plain Karaf engines are translated by
     * BackingEngineDataConverter. Unsupported-operation errors become
     * IdentityManagerUnsupportedOperationException, and everything else becomes IM_EXCEPTION.
     */
    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUser");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getUser(requestingUserSession, userId);
            }
            // The converter gets no requesting session, so plain Karaf engines answer the same way
            // for every caller.
            return BackingEngineDataConverter.getUser(backingEngine, userId);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", ex);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        return getUsers(null);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getUsers");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getUsers(requestingUserSession);
            }
            return BackingEngineDataConverter.getUsers(backingEngine);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
        }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        return getOrganisations(null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getOrganisations");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getOrganisations(requestingUserSession);
            }
            return BackingEngineDataConverter.getOrganisations(backingEngine);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getOrganisations();
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return getRoles(null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getRoles");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getRoles(requestingUserSession);
            }
            return BackingEngineDataConverter.getRoles(backingEngine);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRoles();
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        return getRights(null);
    }

    /**
     * Plain Karaf engines have no notion of rights, so only an engine implementing IdentityManager
     * or the fallback handler can answer.
     */
    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getRights");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getRights(requestingUserSession);
            }
            // Thrown inside the try on purpose. The first catch below handles it, and this is how
            // non-delegating engines reach the fallback handler.
            throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS", ex);
        }
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        return getUserOrganisations(null, userId);
    }

    /**
     * The converter is called with a true flag. Results come either from the delegating engine,
     * from the converter, or, if the operation is unsupported, from the fallback handler for this
     * user.
     */
    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, userId={}", requestingUserSession, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getUserOrganisations(requestingUserSession, userId);
            }
            return BackingEngineDataConverter.getUserOrganisations(backingEngine, userId, true);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(userId);
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", ex);
        }
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return getUserRoles(null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, userId={}", requestingUserSession, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getUserRoles(requestingUserSession, userId);
            }
            return BackingEngineDataConverter.getUserRoles(backingEngine, userId, true);
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(userId);
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED", ex);
        } catch (Exception ex) {
            // The user id is attached as a parameter of the error message, which getUser and
            // getUserOrganisations do not do.
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", mapOf("user", userId), ex);
        }
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return getUserRights(null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, userId={}", requestingUserSession, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).getUserRights(requestingUserSession, userId);
            }
            throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
            }
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS", mapOf("user", userId), ex);
        }
    }

    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        addUser(null, userId, userPassword);
    }

    /**
     * Write operations run under BACKING_ENGINE_LOCK. Delegating engines get the requesting
     * session, and plain Karaf engines are called with Karaf's own user API. Adding a user has no
     * fallback, so an unsupported engine always ends in
     * IdentityManagerUnsupportedOperationException.
     */
    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, userId={}, userPassword=...", requestingUserSession, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addUser(requestingUserSession, userId, userPassword);
                } else {
                    backingEngine.addUser(userId, userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
            }
        }
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        addUser(null, user, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, user={}, userPassword=...", requestingUserSession, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addUser(requestingUserSession, user, userPassword);
                } else {
                    // A plain Karaf engine stores only the id and password, so other User fields
                    // are not written on this path.
                    backingEngine.addUser(user.getId(), userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
            }
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        addOrganisation(null, userId, orgName);
    }

    /**
     * Organisations map onto Karaf groups for plain engines, so the user is added to a group named
     * orgName.
     */
    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("addOrganisation requestingUserSession={}, userId={}, orgName={}", requestingUserSession, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addOrganisation(requestingUserSession, userId, orgName);
                } else {
                    backingEngine.addGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    // The inner try is needed because an exception thrown inside a catch clause is
                    // not caught by the sibling catch(Exception) below. Without it, a fallback
                    // failure would escape unwrapped.
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addOrganisation(userId, orgName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", e);
                    }
                } else {
                    // Thrown from a catch clause, so it leaves the method as is and is not
                    // rewrapped as IM_EXCEPTION by the handler below.
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        addRight(null, userId, rightName);
    }

    /**
     * Same fallback structure as addOrganisation. A plain Karaf engine cannot store rights, so for
     * it this always goes to the fallback handler or fails as unsupported.
     */
    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("addRight requestingUserSession={}, userId={}, rightName={}", requestingUserSession, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addRight(requestingUserSession, userId, rightName);
                } else {
                    // Thrown inside the try so the first catch routes it to the fallback handler.
                    throw new UnsupportedOperationException("Add right to user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", ex);
            }
        }
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        addRole(null, userId, roleName);
    }

    /**
     * Roles map directly onto Karaf user roles. The fallback handler is used only when the engine
     * reports the operation as unsupported.
     */
    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole requestingUserSession={}, userId={}, roleName={}", requestingUserSession, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addRole(requestingUserSession, userId, roleName);
                } else {
                    backingEngine.addRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addRole(userId, roleName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", e);
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", ex);
            }
        }
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(null, orgName, roleName);
    }

    /**
     * Assigns a role to an organisation, which maps to a Karaf group role for plain engines. There
     * is no fallback for this operation.
     */
    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("addOrganisationRole requestingUserSession={}, orgName={}, roleName={}", requestingUserSession, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).addOrganisationRole(requestingUserSession, orgName, roleName);
                } else {
                    backingEngine.addGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        deleteUser(null, userId);
    }

    /**
     * Deletion goes straight to the engine under the lock. Sessions of the deleted user stay in
     * the session map until they expire, are rejected by an ExtBackingEngine, or are logged out.
     */
    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser requestingUserSession={}, userId={}", requestingUserSession, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).deleteUser(requestingUserSession, userId);
                } else {
                    backingEngine.deleteUser(userId);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
            }
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(null, userId, orgName);
    }

    /**
     * Removes the user from the group named orgName on plain engines. Fallback and wrapping work
     * the same way as in addOrganisation.
     */
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, userId={}, orgName={}", requestingUserSession, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).deleteOrganisation(requestingUserSession, userId, orgName);
                } else {
                    backingEngine.deleteGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteOrganisation(userId, orgName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", e);
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        deleteRole(null, userId, roleName);
    }
    /**
     * Mirror of addRole: engine first, and the fallback handler only for unsupported operations,
     * with fallback failures wrapped once as IM_EXCEPTION.
     */
    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, userId={}, roleName={}", requestingUserSession, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).deleteRole(requestingUserSession, userId, roleName);
                } else {
                    backingEngine.deleteRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteRole(userId, roleName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", e);
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", ex);
            }
        }
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(null, orgName, roleName);
    }
    /**
     * Mirror of addOrganisationRole. Unsupported engines fail without consulting the fallback
     * handler.
     */
    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisationRole requestingUserSession={}, orgName={}, roleName={}", requestingUserSession, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).deleteOrganisationRole(requestingUserSession,orgName, roleName);
                } else {
                    backingEngine.deleteGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        deleteRight(null, userId, rightName);
    }

    /**
     * Mirror of addRight. A plain Karaf engine always takes the fallback route.
     */
    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("deleteRight requestingUserSession={}, userId={}, rightName={}", requestingUserSession, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).deleteRight(requestingUserSession, userId, rightName);
                } else {
                    throw new UnsupportedOperationException("Deleting a user right is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED", ex);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", ex);
            }
        }
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        updateUser(null, user);
    }

    /**
     * Only engines implementing IdentityManager can update a user. Every other engine ends in
     * IdentityManagerUnsupportedOperationException, with no fallback.
     */
    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        LOGGER.info("updateUser requestingUserSession={}, user={}", requestingUserSession, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).updateUser(requestingUserSession, user);
                } else {
                    throw new UnsupportedOperationException("Updating a user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
            }
        }
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        // The cast is required because a bare null would match both this UserSession overload and
        // the private PropertiesBackingEngine overload, and the call would not compile.
        updateUserPassword((UserSession) null, userId, userPassword);
    }

    /**
     * Administrative password reset, with no check of the old password, in contrast to
     * updateUserPassword(userName, oldPassword, newPassword). Properties engines are handled here
     * directly, and other plain engines are unsupported.
     */
    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("updateUserPassword requestingUserSession={}, userId={}, userPassword=...", requestingUserSession, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    ((IdentityManager)backingEngine).updateUserPassword(requestingUserSession, userId, userPassword);
                } else if (backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine)backingEngine;
                    updateUserPassword(propertiesBackingEngine, userId, userPassword);
                } else {
                    throw new UnsupportedOperationException("Updating a user password is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
            }
        }
    }

    /**
     * Relies on Karaf's addUser writing the entry for an existing user name anew. That is how the
     * stored password is replaced. Callers are expected to hold BACKING_ENGINE_LOCK.
     */
    private void updateUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String password) {
        LOGGER.info("updateUserPassword propertiesBackingEngine=..., userName={}, password=...", userName);
        propertiesBackingEngine.addUser(userName, password);
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        return checkUserPassword(null, userId, userPassword);
    }

    /**
     * Delegating engines answer themselves. For a properties engine, the stored value is compared
     * through Karaf's encryption support with no plain-text shortcut. Reflection failures end as
     * IM_EXCEPTION.
     */
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("checkUserPassword requestingUserSession={}, userId={}, userPassword=...", requestingUserSession, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager)backingEngine).checkUserPassword(requestingUserSession, userId, userPassword);
            } else if (backingEngine instanceof PropertiesBackingEngine) {
                PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine)backingEngine;
                return checkUserPassword(propertiesBackingEngine, userId, userPassword, false);
            } else {
                throw new UnsupportedOperationException("Checking the user password is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD", ex);
        }
    }

    /**
     * Reads two private fields of Karaf's PropertiesBackingEngine by reflection, because the
     * engine exposes no password check of its own. A change to those field names surfaces as
     * NoSuchFieldException to the caller. An unknown user yields false.
     */
    private boolean checkUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String passwordToCheck, boolean additionalPlainTextCheck) throws NoSuchFieldException, IllegalAccessException {
        LOGGER.info("checkUserPassword propertiesBackingEngine=..., userName={}, passwordToCheck=..., additionalPlainTextCheck={}", userName, additionalPlainTextCheck);
        Field privateEncryptionSupportField = PropertiesBackingEngine.class.getDeclaredField("encryptionSupport");
        privateEncryptionSupportField.setAccessible(true);
        // The engine's own EncryptionSupport is used so that the comparison applies the same
        // algorithm and format that were used to store the password.
        EncryptionSupport encryptionSupport = (EncryptionSupport) privateEncryptionSupportField.get(propertiesBackingEngine);

        Field privatePropertiesField = PropertiesBackingEngine.class.getDeclaredField("users");
        privatePropertiesField.setAccessible(true);
        Object usersObject = privatePropertiesField.get(propertiesBackingEngine);

        // The users map holds, for each name, a comma-separated entry whose first item is the
        // stored, possibly encrypted, password and whose remaining items are roles and groups.
        String userInfos = ((Map<String, String>) usersObject).get(userName);
        if (userInfos != null) {
            // For example, an entry secret,admin,viewer splits into three items, and infos[0] is
            // secret. This assumes the stored password itself contains no comma.
            String[] infos = userInfos.split(",");
            String encCurrentPassword = infos[0];
            // With the additional plain text check, a stored password equal to the given one is accepted directly.
            if (additionalPlainTextCheck && encCurrentPassword != null && encCurrentPassword.equals(passwordToCheck)) {
                return true;
            }

            // The actual comparison is delegated to Karaf's encryption support.
            return encryptionSupport.checkPassword(passwordToCheck, encCurrentPassword);
        } else {
            return false;
        }
    }

    /**
     * For each listed user whose stored password still equals defaultPassword, either as plain
     * text or through the encryption check, the password is replaced by a random UUID string, so
     * the default no longer logs that user in. Engines other than the properties engine are left
     * untouched. Failures are logged and never thrown.
     */
    public void replaceDefaultPasswordsOfShippedUsers(String defaultPassword, List<String> shippedUsers) {
        LOGGER.info("replaceDefaultPasswordsOfShippedUsers defaultPassword=..., shippedUsers={}", shippedUsers);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                    for (String shippedUser : shippedUsers) {
                        // Passing true also accepts a stored value that is literally the default
                        // password, so unencrypted entries are caught as well as encrypted ones.
                        if (checkUserPassword(propertiesBackingEngine, shippedUser, defaultPassword, true)) {
                            // Done under the lock taken above, so no other engine write can
                            // interleave between the check and the overwrite of the same user.
                            updateUserPassword(propertiesBackingEngine, shippedUser, UUIDGenerator.randomUUID());
                        }
                    }
                }
            } catch (IdentityProviderException | BackingEngineNotFoundException ex) {
                // A missing or unreadable engine is only logged at info level, so startup code
                // calling this method is not interrupted.
                LOGGER.info("Failed to get the backing engine of the JAAS provider.");
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                // Reflection on Karaf internals failed, so nothing is changed and a warning with
                // the cause is logged.
                LOGGER.warn("Hey BPC devs, it seems that a Karaf implementation has been changed and your code must be updated.", ex);
            }
        }
    }

}
