/*
 * Keeps one registry of client sessions keyed by session ID, where each client session may carry a
 * user session and any number of websocket connections, and uses it to resolve requests to users
 * and to push messages to browsers. Every read or change of the map happens inside the static
 * SESSIONS_LOCK, while slow work (identity provider logout, event firing, websocket sends) runs
 * after the lock is released, on sets or lists gathered inside it. A request is resolved by
 * checking the X-APIKey header first and the configured session cookie second. Messages go to one
 * session, to all sessions, to users holding given roles, or to recipients matched by login name,
 * role or organisation, with an async variant that serialises an OSGi Event to JSON on a
 * three-thread pool. shutdownService removes every session, unregisters the event handler, stops
 * the trackers and discards the pool.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CatchAllBpcEventsHandler;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/*
 * A client session can also exist without a user session (userSession == null).
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

    private final static Logger LOGGER = LogManager.getLogger(ClientSessionManagerImpl.class);

    /**
     * Static, so the lock is shared by every instance of this class. It makes check-then-act steps
     * on sessionMap (containsKey followed by get, put or a change to the session) atomic, which
     * the ConcurrentHashMap alone does not.
     */
    private final static Object SESSIONS_LOCK = new Object();
    
    private final BundleContext bundleContext;
    private final ModuleManager moduleManager;
    private final CoreBundleConfiguration coreBundleConfiguration;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Keyed by session ID; getUserSession also looks up entries by the raw API key value.
     */
    private final Map<String, ClientSession> sessionMap;
        
    /**
     * Not final because shutdownService sets it to null after shutting the pool down.
     */
    private ExecutorService executorService;
    
    /**
     * Receives every BPC event through eventRegistration; addBlacklistEventFilter adds its
     * filters.
     */
    private final CatchAllBpcEventsHandler catchAllBpcEventsHandler;
    
    /**
     * Kept so that shutdownService can unregister the catch-all handler.
     */
    private final EventRegistration eventRegistration;
    
    
    public ClientSessionManagerImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration) {
        LOGGER.info("ClientSessionManagerImpl");
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.sessionMap = new ConcurrentHashMap<>();
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // Three named worker threads; only sendToUserRolesByWebsocketAsync submits work here, so
        // at most three async sends run at once and the rest queue.
        this.executorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-websocket-notifications"));
        this.catchAllBpcEventsHandler = new CatchAllBpcEventsHandler(this, moduleManager);
        
        eventRegistration = new EventRegistration(bundleContext);
        // Registration comes last, after every field the handler may reach through this manager
        // has been assigned.
        eventRegistration.forAllBpcEvents(catchAllBpcEventsHandler);
        
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }
    
    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        
        // A failure here is only logged, so the event handler is still unregistered, the trackers
        // stopped and the pool shut down.
        try {
            CoreModule coreModule = getCoreModule();
            IdentityProvider identityProvider = coreModule.getIdentityProvider();
            // Passing true logs each session out at the identity provider before its sockets are
            // closed.
            removeAllSessions(true, identityProvider);
        }
        catch (Exception ex) {
            LOGGER.warn("Failed to remove all user sessions", ex);
        }

        eventRegistration.unregisterAllEventHandler();
        
        BpcServicesTracker.stopAll(this);
        
        if (executorService != null) {
            // shutdownNow interrupts running async sends and drops queued ones; after this the
            // async send methods have no pool to submit to.
            executorService.shutdownNow();
            executorService = null;
        }
    }
    
    /**
     * Throws if the module manager cannot supply the module with ID "_core"; callers either
     * propagate or log this.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManager.getModuleById("_core");
    }

    @Override
    public boolean existsSession(String sessionId) {
        LOGGER.debug("existsSession sessionId=...");  // Don't show the sessionId
        
        boolean sessionFound;
        
        synchronized(SESSIONS_LOCK) {
            // The null check comes first because ConcurrentHashMap.containsKey throws
            // NullPointerException for a null key.
            sessionFound = (sessionId != null && sessionMap.containsKey(sessionId));
        }
        
        return sessionFound;
    }
        
    @Override
    public void addSession(String sessionId, Session websocketSession) {
        LOGGER.info("addSession sessionId=..., websocketSession=...");
        
        synchronized(SESSIONS_LOCK) {
            if (sessionMap.containsKey(sessionId)) {
                ClientSession clientSession = sessionMap.get(sessionId);
                clientSession.addWebsocketSession(websocketSession);
            }
            else {
                // This should not happen.
                LOGGER.warn("There is something wrong, a websocket session cannot be added for an not existing client session.");   // Don't log the session ID
            }
        }        
    }
    
    @Override
    public void addSession(String sessionId, UserSession userSession) {
        LOGGER.info("addSession sessionId=..., userSession=..."); // Don't log the user session
        
        try {
            boolean sessionAdded = false;
            
            synchronized(SESSIONS_LOCK) {
                if (sessionMap.containsKey(sessionId)) {
                    ClientSession cs = sessionMap.get(sessionId);
                    cs.setUserSession(userSession);
                }
                else {
                    ClientSession cs = new ClientSessionImpl(sessionId, userSession);
                    sessionMap.put(sessionId, cs);
                    sessionAdded = true;
                }
            }
            
            // The event is fired after the lock is released, so event handlers run without
            // SESSIONS_LOCK held.
            if (sessionAdded) {
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionAdded", "SessionId", sessionId);
            }
            
        } catch (ServiceNotFoundException ex) {
            // The event manager service is not available, only log an error
            LOGGER.error("Failed to fire add session event", ex);
        }        
    }
    
    
    
    @Override
    public void removeAllSessions(boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException {
        LOGGER.info("removeAllSessions alsoInformIdentityProvider={}", alsoInformIdentityProvider);
        
        CoreModule coreModule = getCoreModule();
        IdentityProvider identityProvider = coreModule.getIdentityProvider();
        
        removeAllSessions(alsoInformIdentityProvider, identityProvider);
    }
     
    @Override
    public void removeAllSessions(boolean alsoInformIdentityProvider, IdentityProvider identityProvider) {
        LOGGER.info("removeAllSessions alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);

        Set<ClientSession> removedClientSessions = new HashSet<>();
        
        synchronized(SESSIONS_LOCK) {
            // Iterates over a copy of the keys so entries can be removed from the map during the
            // loop.
            Set<String> clientSessionIDs = new HashSet<>(sessionMap.keySet());
            
            for (String clientSessionID : clientSessionIDs) {
                ClientSession removedClientSession = sessionMap.remove(clientSessionID);
                if (removedClientSession != null) {
                    removedClientSessions.add(removedClientSession);
                }
            }
        }
        
        // Cleanup runs outside the lock, and each session's failure is caught on its own so one
        // failing logout or event does not stop the others.
        for (ClientSession removedClientSession : removedClientSessions) {
            try {
                cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
            }
            catch (Exception ex) {
                LOGGER.error("Failed to remove session.", ex);
            }
        }
    }
     
     @Override
     public void removeSession(String sessionId, boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException { 
         LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}", alsoInformIdentityProvider);
         
         CoreModule coreModule = getCoreModule();
         IdentityProvider identityProvider = coreModule.getIdentityProvider();
         removeSession(sessionId, alsoInformIdentityProvider, identityProvider);
     }
     
     @Override
     public void removeSession(String sessionId, boolean alsoInformIdentityProvider, IdentityProvider identityProvider) {
         LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);

         ClientSession removedClientSession = null;  // Could be set later inside the lock

         synchronized(SESSIONS_LOCK) {
             removedClientSession = sessionMap.remove(sessionId);
         }
         
         if (removedClientSession != null) {
             try {
                 cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
             }
             catch (Exception ex) {
                 LOGGER.error("Failed to remove session.", ex);
             }
         }
     }
     
     /**
      * Runs after the session has left the map: optional identity provider logout, an audit entry
      * when a user was logged in, the sessionRemoved event, then closing every websocket of the
      * session.
      */
     private void cleanupRemovedSession(ClientSession clientSession, boolean alsoInformIdentityProvider, IdentityProvider identityProvider) throws ServiceNotFoundException {
         LOGGER.info("cleanupRemovedSession clientSession={}, alsoInformIdentityProvider={}, identityProvider=...", clientSession, alsoInformIdentityProvider);
         
         String clientSessionId = clientSession.getSessionId();
         
         // With a null identity provider the logout step is skipped even when
         // alsoInformIdentityProvider is true.
         if (alsoInformIdentityProvider && identityProvider != null) {
             try {
                 identityProvider.logout(clientSessionId);
             }
             catch(Throwable ex) {
                 LOGGER.warn("Failed to logout from identity provider: " + ex.getMessage());
             }
         }

         if (clientSession.getUserSession() != null) {
             UserAuditLog.debug(clientSession.getUserSession(), "UserLogout", "Logout");
         }

         eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionRemoved", "SessionId", clientSessionId);
         clientSession.closeAndRemoveAllWebsocketSessions();
     }
     
    @Override
    public void removeSession(String sessionId, Session websocketSession) {
        LOGGER.info("removeSession sessionId=..., websocketSession=...");
         
        if (websocketSession != null) {
            synchronized(SESSIONS_LOCK) {
                ClientSession clientSession = sessionMap.get(sessionId);
                if (clientSession != null) {
                    if (websocketSession.isOpen()) {
                        websocketSession.close();
                    }

                    clientSession.removeWebsocketSession(websocketSession);
                }
            }
        }
    }

    @Override
    public int getSessionCount() {
        synchronized(SESSIONS_LOCK) {
            return sessionMap.size();
        }
    }    
    
    @Override
    public List<ClientSession> getAllSessions() {
        synchronized(SESSIONS_LOCK) {
            // Returns a new list, so later map changes do not show in it, but the ClientSession
            // objects are the same ones the manager keeps.
            return new ArrayList<>(sessionMap.values());
        }
    }
    
    @Override
    public void transferWebsocketConnections(UserSession fromUserSession, UserSession toUserSession) {
        LOGGER.info("transferWebsocketConnections fromUserSession=..., toUserSession=...");
        
        synchronized(SESSIONS_LOCK) {
            ClientSession fromClientSession = sessionMap.get(fromUserSession.getSessionId());
            ClientSession toClientSession = sessionMap.get(toUserSession.getSessionId());
            
            if (fromClientSession != null && toClientSession != null) {
                ArrayList<Session> websocketSessions = fromClientSession.getWebsocketSessions();
                
                for (Session websocketSession : websocketSessions) {
                    toClientSession.addWebsocketSession(websocketSession);
                    fromClientSession.removeWebsocketSession(websocketSession);
                }
            }
        }
    }
    
    @Override
    public int getOpenWebsocketConnectionsCount() {
        LOGGER.info("getOpenWebsocketConnectionsCount");
        
        int cnt = 0;
        
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                for (Session websocketSession : clientSession.getWebsocketSessions()) {
                    if (websocketSession != null && websocketSession.isOpen()) {
                        cnt++;
                    }
                }
            }
        }
        
        return cnt;
    }
    
    // Waits up to 15 seconds for the message to be sent
    private void sendWebsocketMessage(Session websocketSession, String message) {
        LOGGER.info("sendWebsocketMessage websocketSession={}, message=...", websocketSession);
        
        RemoteEndpoint remote = websocketSession.getRemote();
        Future<Void> future = null;
        try {
            future = remote.sendStringByFuture(message);
            future.get(15L, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException ex) {
            LOGGER.error("Websocket send failed.", ex);
        } catch (TimeoutException ex) {
            LOGGER.error("Websocket send timed out.", ex);
            if (future != null) {
                future.cancel(true);
            }
        }
    }
    
    @Override
    public void sendByWebsocket(String sessionId, String message) {
        LOGGER.info("sendByWebsocket sessionId=..., message=...");
        //Don't log the sessionId or the message
     
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        
        synchronized(SESSIONS_LOCK) {
            ClientSession clientSession = sessionMap.get(sessionId);
            if (clientSession != null) {
                relatedClientSessions.add(clientSession);
            }
            else {
                LOGGER.warn("sendByWebsocket: Session ... not found?");
            }
        }
        
        sendByWebsocket(relatedClientSessions, message);
    }
    
    /**
     * A null set is tolerated; sessions are sent to one after another on the calling thread.
     */
    private void sendByWebsocket(Set<ClientSession> clientSessions, String message) {
        LOGGER.info("sendByWebsocket clientSessions={}, message=...", clientSessions);
        
        if (clientSessions != null) {
            for (ClientSession clientSession : clientSessions) {
                sendByWebsocket(clientSession, message);
            }
        }
    }
    @Override
    public void sendByWebsocket(ClientSession clientSession, String message) {
        LOGGER.info("sendByWebsocket clientSession={}, message=...", clientSession);

        if (clientSession != null) {
            String userSessionId = clientSession.getSessionId();
            ArrayList<Session> websocketSessions = clientSession.getWebsocketSessions();
            for (Session session : websocketSessions) {
                if (session != null && session.isOpen()) {
                    LOGGER.info("sendByWebsocket: Message to sessionId=... is on the way: " + message);
                    sendWebsocketMessage(session, message);
                }
                else {
                    LOGGER.info("sendByWebsocket: Websocket session of user session=... is closed, removing it.");   // Don't log the user session ID
                    clientSession.removeWebsocketSession(session);
                }
            }
        }
    }
    
    @Override
    public void sendToUserRolesByWebsocket(Set<String> userRoles, String message) {
        LOGGER.info("sendToUserRolesByWebsocket userRoles={}, message=...", userRoles);
        //Don't log the sessionId or the message content

        Set<ClientSession> relatedClientSessions = new HashSet<>();
        
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                UserSession userSession = clientSession.getUserSession();
                
                if (userSession != null && userRoles != null && userSession.hasAnyRole(userRoles)) {
                    relatedClientSessions.add(clientSession);
                }
            }
        }
        
        sendByWebsocket(relatedClientSessions, message);
    }
    
    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, Map<String, Object> info) {
        LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, info={}", userRoles, eventTopic, info);
        // Wraps the single map in a one-element list, so the event's data property is always a
        // list.
        sendToUserRolesByWebsocketAsync(userRoles, eventTopic, Collections.singletonList(info));
    }
    
    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, List<Map<String, Object>> infos) {
        LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, infos={}", userRoles, eventTopic, infos);
        
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = EventUtil.eventAsJsonString(new Event(eventTopic, MapUtil.mapOf("data", infos)));
                    sendToUserRolesByWebsocket(userRoles, message);
                } catch (JsonProcessingException ex) {
                    LOGGER.error("Sending message by Websocket failed. Could not convert the given infos object to JSON.", ex);
                }
            }
        });        
    }
    
    @Override
    public void broadcastMessage(String message) {
        LOGGER.info("broadcastMessage message=...");
        //Don't log the message
        
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                relatedClientSessions.add(clientSession);
            }
        }
        
        sendByWebsocket(relatedClientSessions, message);
    }
    
    @Override
    public void broadcastMessage(String message, WebsocketRecipients websocketRecipients) {
        LOGGER.info("broadcastMessage message=..., websocketRecipients={}", websocketRecipients);
        //Don't log the message
         
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                UserSession userSession = clientSession.getUserSession();
                
                if (userSession != null) {
                    boolean mustSend = false;

                    if (!mustSend) {
                        // websocketRecipients and its user list must be non-null; the loop has no
                        // null guard.
                        for (String user : websocketRecipients.getUsers()) {
                            if (user.equalsIgnoreCase(userSession.getLoginName())) {
                                mustSend = true;
                                break;
                            }
                        }
                    }
                    
                    if (!mustSend && userSession.hasAnyRole(websocketRecipients.getRoles())) {
                        mustSend = true;
                    }
                    
                    if (!mustSend && userSession.hasAnyOrganisation(websocketRecipients.getOrganizations())) {
                        mustSend = true;
                    }
                    
                    if (mustSend) {
                        relatedClientSessions.add(clientSession);
                    }
                }
            }
        }
        
        sendByWebsocket(relatedClientSessions, message);
    }
    
    @Override
    public void addBlacklistEventFilter(EventFilter eventFilter) {
        catchAllBpcEventsHandler.addBlacklistFilter(eventFilter);
    }
    
    @Override
    public String getSessionId(HttpHeaders httpHeaders) {
        LOGGER.info("getSessionId httpHeaders=...");
        
        if (httpHeaders != null) {
            Map<String, Cookie> cookies = httpHeaders.getCookies();
            
            if (cookies != null) {
                String bpcCookieName = coreBundleConfiguration.getCookieName();
                
                Cookie cookie = cookies.get(bpcCookieName);
                if (cookie != null) {
                    return cookie.getValue();
                }
            }
        }
        
        return null;
    }
    
    @Override
    public String getSessionId(HttpServletRequest httpServletRequest) {
        LOGGER.info("getSessionId httpServletRequest=...");
        
        String sessionId = null;
        
        if (httpServletRequest != null) {            
            javax.servlet.http.Cookie[] cookies = httpServletRequest.getCookies();

            if (cookies != null) {
                String bpcCookieName = coreBundleConfiguration.getCookieName();

                for (javax.servlet.http.Cookie cookie : cookies) {
                    if (cookie != null && cookie.getName().equals(bpcCookieName)) {
                        sessionId = cookie.getValue();
                        
                        if (existsSession(sessionId)) {
                            return sessionId;
                        }
                    }
                }
            }
        }
        
        return sessionId;
    }
    
    @Override
    public String getSessionId(List<HttpCookie> httpCookies) {
        LOGGER.info("getSessionId httpCookies=...");
        
        String sessionId = null;
        
        if (httpCookies != null) {
            String bpcCookieName = coreBundleConfiguration.getCookieName();

            for (HttpCookie cookie : httpCookies) {
                if (cookie != null && cookie.getName().equals(bpcCookieName)) {
                    sessionId = cookie.getValue();

                    if (existsSession(sessionId)) {
                        return sessionId;
                    }
                }
            }
        }
        
        return sessionId;
    }

    @Override
    public String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId) {
        if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
            synchronized(SESSIONS_LOCK) {
                for (ClientSession clientSession : sessionMap.values()) {
                    if (nonHijackableSessionId.equals(clientSession.getNonHijackableSessionId())) {
                        return clientSession.getSessionId();
                    }
                }
            }
        }

        return null;
    }
    
    private String getAPIKey(HttpHeaders httpHeaders) {
        LOGGER.info("getAPIKey httpHeaders=...");
        
        if (httpHeaders != null) {            
            // Only the first value of the X-APIKey header is used; a missing or empty header gives
            // null.
            List<String> apiKeyHeader = httpHeaders.getRequestHeader("X-APIKey");
            if (apiKeyHeader != null && apiKeyHeader.size() > 0) {
                return apiKeyHeader.get(0);
            }
        }
        
        return null;
    }
    
    private String getAPIKey(HttpServletRequest httpServletRequest) {
        LOGGER.info("getAPIKey httpServletRequest=...");
        
        if (httpServletRequest != null) {            
            // Returns the first X-APIKey header value, or null when the header is absent.
            return httpServletRequest.getHeader("X-APIKey");
        }
        
        return null;
    }
    
    /**
     * Reads and parses the apiKeys setting of the core module on every call, then checks in this
     * order: key known, configuration valid, key active, key not expired; each failure throws an
     * APIKeyException with its own code. The session built here is not added to sessionMap, so
     * each request with such a key gets a new one.
     */
    private APIKeySession createAPIKeySession(String apikey) throws APIKeyException {
        LOGGER.info("createAPIKeySession apikey=..."); // apikey is the actual key value
        
        try {
            CoreModule coreModule = getCoreModule();

            APIKeys apiKeys = APIKeys.of(coreModule.getConfiguration().getSetting("apiKeys"));
            APIKey apiKey = apiKeys.getAPIKey(apikey);

            if (apiKey == null) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_FOUND");
            }
            
            if (!apiKey.isValid()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_WRONG_CONFIGURATION");
            }
            
            if (apiKey.isNotActive()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_ACTIVE");
            }

            if (apiKey.isExpired()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_IS_EXPIRED");
            }
            
            return new APIKeySession(apiKey);
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            // A failure to reach the core module is reported as an APIKeyException too, so callers
            // handle a single exception type.
            throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_UNEXPECTED_EXCEPTION", ex);
        }
    }
    
    @Override
    public UserSession getUserSession(HttpHeaders httpHeaders) throws APIKeyException {
        LOGGER.info("getUserSession httpHeaders=...");
        return getUserSession(getAPIKey(httpHeaders), getSessionId(httpHeaders));
    }
    
    @Override
    public UserSession getUserSession(HttpServletRequest httpServletRequest) throws APIKeyException {
        LOGGER.info("getUserSession httpServletRequest=...");
        return getUserSession(getAPIKey(httpServletRequest), getSessionId(httpServletRequest));
    }

    @Override
    public List<UserSession> findUserSessionByCustomData(String key, Object value) {
        List<UserSession> resultList = new ArrayList<>();
         
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                if (clientSession.getUserSession() == null) {
                    continue;
                }
                Map<String, Object> customData = clientSession.getUserSession().getCustomData();
                if (customData.containsKey(key) && customData.get(key).equals(value)) {
                    resultList.add(clientSession.getUserSession());
                }
            }
        }
         
        return resultList;
    }

    @Override
    public List<UserSession> findUserSessionBySensitiveCustomData(String key, Object value) {
        List<UserSession> resultList = new ArrayList<>();
        
        synchronized(SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                if (clientSession.getUserSession() == null) {
                    continue;
                }
                Map<String, Object> sensitiveCustomData = clientSession.getUserSession().getSensitiveCustomData();
                if (sensitiveCustomData.containsKey(key) && sensitiveCustomData.get(key).equals(value)) {
                    resultList.add(clientSession.getUserSession());
                }
            }   
        }

        return resultList;
    }
        
    /**
     * When an API key is given, this path always ends with a user session or an APIKeyException,
     * so the session ID is never used for such requests, and a bad key fails the request even if a
     * valid session cookie is present. Without an API key, the session ID is looked up and its
     * tokens may be refreshed.
     */
    private UserSession getUserSession(String apiKey, String sessionId) throws APIKeyException {
        LOGGER.info("getUserSession apiKey=..., sessionId=...");
        
        UserSession userSession = null;
        
        // The API key is checked before the session ID.
        
        if (userSession == null && apiKey != null) {
            synchronized(SESSIONS_LOCK) {
                // A session registered under the API key value itself takes precedence over
                // building one from configuration.
                if (sessionMap.containsKey(apiKey)) {
                    userSession = sessionMap.get(apiKey).getUserSession();
                    LOGGER.info("Found a user session with this key");
                }
            }
            
            // Also reached when the map entry exists but carries no user session.
            if (userSession == null) {
                userSession = createAPIKeySession(apiKey);
            }
            
            LOGGER.info("session found with API key=...");
        }
        
        if (userSession == null && sessionId != null) {
            synchronized(SESSIONS_LOCK) {            
                if (sessionMap.containsKey(sessionId)) {
                    ClientSession clientSession = sessionMap.get(sessionId);
                    userSession = clientSession.getUserSession();
                }
            }
            
            if (userSession == null) {
                LOGGER.warn("No session found for id '...'.");  // Don't log the session ID
            }
            else {
                LOGGER.info("User session found ..."); // Don't log the session ID

                // Token refresh happens only for sessions found by session ID, never for API key
                // sessions.
                refreshTokensWhenPossibleAndNecessary(userSession);
            }
        }
        
        return userSession;
    }
    
    /**
     * Acts only when the core module's identity provider is OIDC; any failure, including a missing
     * core module, is logged as a warning and the caller still returns the user session unchanged.
     */
    private void refreshTokensWhenPossibleAndNecessary(UserSession userSession) {
        LOGGER.info("refreshTokensWhenPossibleAndNecessary userSession=...");
        
        try {
            CoreModule coreModule = getCoreModule();
            IdentityProvider identityProvider = coreModule.getIdentityProvider();
            if (identityProvider instanceof OidcIdentityProvider) {
                OidcIdentityProvider oidcIdentityProvider = (OidcIdentityProvider) identityProvider;
                oidcIdentityProvider.refreshTokensWithFocusOnExpiredAccessToken(userSession);
            }
        }
        catch(Exception ex) {
            LOGGER.warn("Failed to refresh the OIDC tokens of the user session.", ex);
        }
    }
}
