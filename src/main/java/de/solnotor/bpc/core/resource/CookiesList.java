/*
 * Wraps cookies in a list that add creates with exactly one entry, and asArray returns them as an
 * array, the form response builders take.
 */
package de.solnotor.bpc.core.resource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.NewCookie;

/**
 * Collects the cookies of a response: {@code CookiesList.add(cookie).asArray()}.
 */
public class CookiesList {

    private final List<NewCookie> cookies = new ArrayList<>();

    private CookiesList() {
    }

    public static CookiesList add(NewCookie cookie) {
        CookiesList cookiesList = new CookiesList();
        cookiesList.cookies.add(cookie);
        return cookiesList;
    }

    public NewCookie[] asArray() {
        return cookies.toArray(new NewCookie[0]);
    }

}
