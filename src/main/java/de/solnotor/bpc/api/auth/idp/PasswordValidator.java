/*
 * A single check that decides whether a proposed password is acceptable, giving no reason.
 */
package de.solnotor.bpc.api.auth.idp;

/**
 * Tells whether a new password fulfils the password rules.
 */
public interface PasswordValidator {

    boolean isValid(String password);

}
