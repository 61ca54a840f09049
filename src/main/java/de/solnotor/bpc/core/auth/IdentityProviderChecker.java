/*
 * Runs every 60 seconds as a Checker. Each round first lets the core module set up the identity
 * provider again if that is due, and stops if there is still no provider. It then walks all client
 * sessions from the ClientSessionManager and checks those owned by that provider. Each of those
 * sessions ends up valid or invalid, and invalid ones are removed with logout and then destroyed.
 * Any failure outside the per-session checks ends the round.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.CoreModule;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Checks the identity provider and its sessions every minute: sets up the identity provider when
 * that is due (e.g. it could not be created at start), and has the identity provider check each of
 * its sessions. A session it rejects, or whose expiration date has passed, is removed (with logout
 * at the identity provider) and destroyed.
 */
public class IdentityProviderChecker extends Checker {

    private static final Logger LOGGER = LogManager.getLogger(IdentityProviderChecker.class);

    /**
     * Used both as the Checker period and as the second argument to checkSession.
     */
    static final long SESSION_CHECK_INTERVAL_IN_SECONDS = 60;

    private final CoreModule coreModule;

    public IdentityProviderChecker(CoreModule coreModule) {
        super("bpc-identity-provider-checker", SESSION_CHECK_INTERVAL_IN_SECONDS);
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        LOGGER.debug("check");

        // The refresh comes before getIdentityProvider, so a provider created in this round is
        // checked straight away.
        if (coreModule.shouldTryToRefreshIdentityProvider()) {
            coreModule.refreshIdentityProvider();
        }

        IdentityProvider identityProvider = coreModule.getIdentityProvider();
        if (identityProvider == null) {
            return;
        }

        BundleContext bundleContext = coreModule.getModuleBundle().getBundleContext();
        // The tracker is opened for this round only and closed at its end.
        try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();
                // Sessions without a user session, or owned by another provider, are left alone.
                if (userSession == null || !identityProvider.isOwner(userSession)) {
                    continue;
                }

                boolean valid;
                try {
                    // A null result from the provider counts as invalid, the same as a rejection.
                    valid = identityProvider.checkSession(userSession, SESSION_CHECK_INTERVAL_IN_SECONDS) != null;
                } catch (IdentityProviderException ex) {
                    LOGGER.info("The identity provider rejected the session of user '{}': {}", userSession.getLoginName(), ex.getMessage());
                    valid = false;
                } catch (Exception ex) {
                    LOGGER.warn("The session check of user '{}' failed; the session is kept.", userSession.getLoginName(), ex);
                    valid = true;
                }

                Date expirationDate = userSession.getExpirationDate();
                // Checked only while the session is still valid. The session counts as expired
                // once the current time reaches the expiration date; at exactly 12:00:00 with an
                // expiration of 12:00:00 it is expired.
                if (valid && expirationDate != null && !new Date().before(expirationDate)) {
                    LOGGER.info("The session of user '{}' has expired.", userSession.getLoginName());
                    valid = false;
                }

                if (!valid) {
                    // Passes true and the provider, unlike APIKeysChecker, which passes false and
                    // null.
                    clientSessionManager.removeSession(clientSession.getSessionId(), true, identityProvider);
                    // the identity provider may have dropped the session already, so its logout
                    // would not release it
                    userSession.destroy();
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("The session check failed: {}", ex.getMessage());
        }
    }

}
