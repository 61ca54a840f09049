/*
 * Wraps a servlet request and optional form parameters so that identity providers can read
 * cookies, form fields and the request URI through UserSessionRequest. Each getter reads the
 * wrapped objects at the time of the call; nothing is cached.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.UserSessionRequest;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A session request made by an HTTP request: its cookies, its URL and, for a form login, the form
 * parameters.
 */
public class HttpUserSessionRequest implements UserSessionRequest {

    private final HttpServletRequest httpServletRequest;
    private final MultivaluedMap<String, String> formParams;

    /**
     * @param formParams null when the request carries no form
     */
    public HttpUserSessionRequest(HttpServletRequest httpServletRequest, MultivaluedMap<String, String> formParams) {
        this.httpServletRequest = httpServletRequest;
        this.formParams = formParams;
    }

    /**
     * The value of the first cookie with that name, or null.
     */
    public String getCookieValue(String cookieName) {
        // A null request or null name gives null. When several cookies share the name, the
        // earliest one in the array wins.
        if (httpServletRequest != null && cookieName != null) {
            Cookie[] cookies = httpServletRequest.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie != null && cookieName.equals(cookie.getName())) {
                        return cookie.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first value of the form parameter, or null.
     */
    public String getFormParam(String name) {
        // When a name has several values, getFirst returns the first of them.
        return formParams == null ? null : formParams.getFirst(name);
    }

    /**
     * The full request URL with its query string.
     */
    public URI getUri() throws URISyntaxException {
        // getRequestURL carries no query string, so the query is appended after "?"; for example,
        // path /login with query a=1 becomes …/login?a=1. A URISyntaxException comes when the
        // result is not a valid URI, for example one with unencoded spaces.
        String url = httpServletRequest.getRequestURL().toString();
        String queryString = httpServletRequest.getQueryString();
        return new URI(queryString == null ? url : url + "?" + queryString);
    }

}
