/*
 * Contract for tracking client sessions by id and sending websocket messages to them. Session ids
 * are resolved from requests, cookies or a non-hijackable id. User sessions can be looked up by
 * custom or sensitive custom data. Jetty websocket sessions are registered and removed alongside
 * user sessions. Messages go to one session, to holders of given role keys, or to all recipients.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jetty.websocket.api.Session;

public interface ClientSessionManager {

	boolean existsSession(String id);

	/**
	 * Deprecated for removal, as is getUserSession(HttpHeaders); the HttpServletRequest overloads
	 * carry no deprecation.
	 */
	@Deprecated(since = "4.1.21, 4.2.9", forRemoval = true)
	String getSessionId(HttpHeaders headers);

	String getSessionId(HttpServletRequest request);

	String getSessionId(List<HttpCookie> cookies);

	String getSessionIdFromNonHijackableSessionId(String nonHijackableId);

	@Deprecated(since = "4.1.21, 4.2.9", forRemoval = true)
	UserSession getUserSession(HttpHeaders headers) throws APIKeyException;

	UserSession getUserSession(HttpServletRequest request) throws APIKeyException;

	List<UserSession> findUserSessionByCustomData(String key, Object value);

	List<UserSession> findUserSessionBySensitiveCustomData(String key, Object value);

	/**
	 * Pairs with removeSession(String, Session); both take a Jetty websocket Session rather than a
	 * UserSession.
	 */
	void addSession(String id, Session session);

	void addSession(String sessionId, UserSession session);

	void removeAllSessions(boolean fromCloudToBpc) throws ModuleNotFoundException, ServiceNotFoundException;

	/**
	 * Unlike the variant without an excepted identity provider, this overload and its
	 * removeSession counterpart declare no checked exceptions.
	 */
	void removeAllSessions(boolean fromCloudToBpc, IdentityProvider exceptedIdentityProvider);

	void removeSession(String id, boolean fromCloudToBpc) throws ModuleNotFoundException, ServiceNotFoundException;

	void removeSession(String id, boolean fromCloudToBpc, IdentityProvider exceptedIdentityProvider);

	void removeSession(String id, Session session);

	int getSessionCount();

	List<ClientSession> getAllSessions();

	void transferWebsocketConnections(UserSession fromUser, UserSession toUser);

	int getOpenWebsocketConnectionsCount();

	void sendByWebsocket(ClientSession session, String message);

	void sendByWebsocket(String userSessionId, String message);

	void sendToUserRolesByWebsocket(Set<String> roleKeys, String message);

	void sendToUserRolesByWebsocketAsync(Set<String> roleKeys, String event, Map<String, Object> data);

	/**
	 * Same as the map form, except that the data is given as a list of chunks.
	 */
	void sendToUserRolesByWebsocketAsync(Set<String> roleKeys, String event, List<Map<String, Object>> chunks);

	void broadcastMessage(String message);

	void broadcastMessage(String message, WebsocketRecipients mode);

	void addBlacklistEventFilter(EventFilter eventFilter);

}
