/*
 * Wraps one session ID string, read through get.
 */
package de.solnotor.bpc.api.auth.jaas;

/**
 * JAAS private credential carrying the session ID a remote identity provider gave the login.
 */
public interface SessionToken {

    String get();

}
