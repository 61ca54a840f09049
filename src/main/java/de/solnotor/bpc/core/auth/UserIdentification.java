/*
 * Reads the client IP address and the user agent from a servlet request once, in the constructor,
 * and keeps them unchanged afterwards. hasSameIpAddress compares two such snapshots, for example
 * the one kept at login with the one made for a later request.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.util.StringUtil;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Where a request comes from: the client IP address (from the configured HTTP header, e.g.
 * X-Forwarded-For behind a proxy, else the remote address) and the user agent. Kept in the session
 * at login for the IP pinning check and written to the audit log.
 */
public class UserIdentification {

    private final String ipAddress;
    private final String userAgent;

    /**
     * @param ipPinningCheckHttpHeaderName the header holding the client IP; null or empty for the
     *        remote address of the connection. Of a list in the header the first entry counts.
     */
    public UserIdentification(HttpServletRequest request, String ipPinningCheckHttpHeaderName) {
        String ip = null;
        if (request != null && !StringUtil.isNullOrEmpty(ipPinningCheckHttpHeaderName)) {
            String headerValue = request.getHeader(ipPinningCheckHttpHeaderName);
            if (!StringUtil.isNullOrEmpty(headerValue)) {
                // Only the part before the first comma is kept, trimmed; for example, a header
                // value "first , second" yields "first".
                ip = headerValue.split(",")[0].trim();
            }
        }
        // Also reached when the header is configured but absent, or when its first entry is empty.
        // The connection's remote address is then used; with a null request the IP stays null.
        if (StringUtil.isNullOrEmpty(ip) && request != null) {
            ip = request.getRemoteAddr();
        }
        this.ipAddress = ip;
        this.userAgent = request == null ? null : request.getHeader("User-Agent");
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Same client address.
     */
    public boolean hasSameIpAddress(UserIdentification other) {
        // Two null addresses count as equal through Objects.equals; only a null other gives false.
        return other != null && Objects.equals(ipAddress, other.ipAddress);
    }

    @Override
    public String toString() {
        return "IP address: " + ipAddress + ", user agent: " + userAgent;
    }

}
