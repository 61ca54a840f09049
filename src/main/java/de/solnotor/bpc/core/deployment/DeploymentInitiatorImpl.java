/*
 * Reads who started a deployment call from three request headers into a value object whose fields
 * never change after construction. The header names are public so that DeploymentManagerImpl sets
 * the same headers on every call it sends. A receiving server can then log the user, the server
 * name and the server UUID, and tell calls from another server by the UUID.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.util.StringUtil;

import javax.ws.rs.core.HttpHeaders;

/**
 * The deployment initiator a request names in its headers {@code X-InitiatedByUser},
 * {@code X-InitiatedFromServerName} and {@code X-InitiatedFromServerUUID}.
 */
public class DeploymentInitiatorImpl implements DeploymentInitiator {

    /**
     * These three names are shared with DeploymentManagerImpl.openDeploymentSystem, which writes
     * them, so a rename here changes both the sending and the receiving side.
     */
    public static final String HEADER_INITIATED_BY_USER = "X-InitiatedByUser";
    public static final String HEADER_INITIATED_FROM_SERVER_NAME = "X-InitiatedFromServerName";
    public static final String HEADER_INITIATED_FROM_SERVER_UUID = "X-InitiatedFromServerUUID";

    private final String initiatedByUser;
    private final String initiatedFromServerName;
    private final String initiatedFromServerUUID;

    /**
     * Missing headers or a null HttpHeaders never fail construction; each absent header simply
     * leaves its field null.
     */
    public DeploymentInitiatorImpl(HttpHeaders httpHeaders) {
        this.initiatedByUser = header(httpHeaders, HEADER_INITIATED_BY_USER);
        this.initiatedFromServerName = header(httpHeaders, HEADER_INITIATED_FROM_SERVER_NAME);
        this.initiatedFromServerUUID = header(httpHeaders, HEADER_INITIATED_FROM_SERVER_UUID);
    }

    /**
     * True when the request names the server that initiated it (header
     * {@code X-InitiatedFromServerUUID}).
     */
    public static boolean isRequestFromDeploymentInitiator(HttpHeaders httpHeaders) {
        // Only the UUID header decides; an empty UUID counts as absent, while the user and server
        // name may be missing.
        return !StringUtil.isNullOrEmpty(header(httpHeaders, HEADER_INITIATED_FROM_SERVER_UUID));
    }

    private static String header(HttpHeaders httpHeaders, String name) {
        // A null header set yields null, so both the constructor and the static check accept
        // requests without headers.
        return (httpHeaders != null) ? httpHeaders.getHeaderString(name) : null;
    }

    @Override
    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    @Override
    public String getInitiatedFromServerName() {
        return initiatedFromServerName;
    }

    @Override
    public String getInitiatedFromServerUUID() {
        return initiatedFromServerUUID;
    }

    @Override
    public String toString() {
        // Used in the manager's log lines and audit texts; absent values print as null.
        return "DeploymentInitiator{user='" + initiatedByUser + "', serverName='" + initiatedFromServerName
                + "', serverUUID='" + initiatedFromServerUUID + "'}";
    }

}
