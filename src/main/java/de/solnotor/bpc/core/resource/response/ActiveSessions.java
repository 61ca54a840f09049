/*
 * Turns client sessions into views, one per session, built at construction from the session's user
 * session and websocket sessions. A null list gives an empty result with a count of 0.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserIdentification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;

/**
 * The client sessions as shown to admins: per session the non-hijackable ID (which
 * DELETE authentication/sessions/{id} takes), never the session ID itself.
 */
public class ActiveSessions {

    private final List<ActiveSession> sessions = new ArrayList<>();

    public ActiveSessions(List<ClientSession> clientSessions) {
        if (clientSessions != null) {
            for (ClientSession clientSession : clientSessions) {
                sessions.add(new ActiveSession(clientSession));
            }
        }
    }

    public int getCount() {
        return sessions.size();
    }

    public List<ActiveSession> getSessions() {
        return sessions;
    }

    /**
     * One client session.
     */
    public static class ActiveSession {

        private final String id;
        private final String loginName;
        private final Date expirationDate;
        private final String ipAddress;
        private final int openWebsockets;

        ActiveSession(ClientSession clientSession) {
            // The session ID itself is never copied into the view.
            this.id = clientSession.getNonHijackableSessionId();
            UserSession userSession = clientSession.getUserSession();
            // A client session without a user session yields a null login name, expiration date
            // and IP address.
            this.loginName = userSession == null ? null : userSession.getLoginName();
            this.expirationDate = userSession == null ? null : userSession.getExpirationDate();
            Object identification = userSession == null ? null : userSession.getSensitiveCustomData().get("userIdentificationObject");
            // The IP address is filled only when the sensitive custom data holds a
            // UserIdentification under "userIdentificationObject"; any other value leaves it null.
            this.ipAddress = identification instanceof UserIdentification userIdentification ? userIdentification.getIpAddress() : null;
            int open = 0;
            // Counts only websocket sessions that exist and are open, e.g. three entries of which
            // one is null and one closed give 1.
            for (Session websocketSession : clientSession.getWebsocketSessions()) {
                if (websocketSession != null && websocketSession.isOpen()) {
                    open++;
                }
            }
            this.openWebsockets = open;
        }

        public String getId() {
            return id;
        }

        public String getLoginName() {
            return loginName;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public int getOpenWebsockets() {
            return openWebsockets;
        }
    }

}
