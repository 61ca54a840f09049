/*
 * Runtime-retained method annotation for operations that need a logged-in session.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BPC REST operation that needs a user session; BpcJAXRSInvoker also checks the CSRF token
 * (skipped when skipCsrfCheck is not "false") and the IP pinning.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcUserSessionRequired {

    /**
     * A String rather than a boolean, so any value other than "false", e.g. "true", turns the CSRF
     * check off.
     */
    String skipCsrfCheck() default "false";

}
