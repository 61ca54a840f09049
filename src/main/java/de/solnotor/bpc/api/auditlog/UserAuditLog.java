/*
 * Every public method reduces its input to a level, a login name, an action and a message, then
 * funnels it into write. write logs first, so the entry reaches the log even when storing fails;
 * it then looks up the OpenSearchService and indexes one document. The service is found through a
 * static BpcServicesTracker that getOpenSearchService creates lazily and replaces when the bundle
 * context changes. That shared state is guarded by synchronizing the lookup method.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes the audit entries of user actions (login, logout, configuration changes, ...) to the
 * index {@value #INDEX_ALIAS} through the OpenSearchService and to the log. A failed write is
 * only logged; the action it records goes on.
 */
public final class UserAuditLog {

    private static final Logger LOGGER = LogManager.getLogger(UserAuditLog.class);

    public static final String INDEX_ALIAS = "bpc-auditlog";

    /**
     * The context the current tracker was opened with; it is compared by identity to detect a
     * restarted bundle.
     */
    private static BundleContext trackerBundleContext;
    private static BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    private UserAuditLog() {
    }

    public static void debug(UserSession userSession, String action, String message) {
        write(Level.DEBUG, loginNameOf(userSession), action, message, null, null);
    }

    public static void info(UserSession userSession, String action, String message) {
        write(Level.INFO, loginNameOf(userSession), action, message, null, null);
    }

    /**
     * With the values before and after a change (e.g. settings as JSON); either may be null.
     */
    public static void info(UserSession userSession, String action, String message, String oldValue, String newValue) {
        write(Level.INFO, loginNameOf(userSession), action, message, oldValue, newValue);
    }

    public static void info(String user, String action, String message) {
        write(Level.INFO, user, action, message, null, null);
    }

    public static void warning(UserSession userSession, String action, String message) {
        write(Level.WARN, loginNameOf(userSession), action, message, null, null);
    }

    public static void error(String user, String action, String message) {
        write(Level.ERROR, user, action, message, null, null);
    }

    private static String loginNameOf(UserSession userSession) {
        // A null session gives a null user in both the log line and the stored entry.
        return userSession == null ? null : userSession.getLoginName();
    }

    private static void write(Level level, String user, String action, String message, String oldValue, String newValue) {
        // Old and new values are not logged; they are only stored in the index entry.
        LOGGER.log(level, "user={}, action={}, message={}", user, action, message);

        try {
            OpenSearchService openSearchService = getOpenSearchService();
            if (openSearchService == null) {
                LOGGER.warn("The audit entry '{}' of user '{}' is not stored: no OpenSearch service.", action, user);
                return;
            }

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("timestamp", openSearchService.formatForOpenSearch(new Date()));
            // Log4j's WARN is stored as WARNING; other levels keep their name, e.g. INFO or ERROR.
            entry.put("level", level == Level.WARN ? "WARNING" : level.name());
            entry.put("user", user);
            entry.put("action", action);
            entry.put("message", message);
            // Null old or new values are left out of the document rather than stored as null.
            if (oldValue != null) {
                entry.put("oldValue", oldValue);
            }
            if (newValue != null) {
                entry.put("newValue", newValue);
            }

            openSearchService.index(new IndexRequest(INDEX_ALIAS).source(entry), RequestOptions.DEFAULT);
        } catch (Exception ex) {
            // Catching every exception here keeps audit failures away from the caller's action.
            LOGGER.error("Failed to store the audit entry '{}' of user '{}'.", action, user, ex);
        }
    }

    /**
     * Null outside OSGi or while the service is missing. The tracker is made anew when the bundle
     * got a new context (bundle restarted).
     */
    private static synchronized OpenSearchService getOpenSearchService() {
        // getBundle returns null when the class was not loaded by an OSGi bundle, e.g. in plain
        // unit tests. A bundle that is not started has no context.
        Bundle bundle = FrameworkUtil.getBundle(UserAuditLog.class);
        BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();
        if (bundleContext == null) {
            return null;
        }

        if (openSearchServiceTracker == null || bundleContext != trackerBundleContext) {
            if (openSearchServiceTracker != null) {
                // The old tracker is closed before it is replaced, so it stops following services
                // of the stale context.
                openSearchServiceTracker.close();
            }
            openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            trackerBundleContext = bundleContext;
        }

        try {
            // Any failure of the lookup is treated like a missing service, which write then
            // reports as not stored.
            return openSearchServiceTracker.getService();
        } catch (Exception ex) {
            return null;
        }
    }

}
