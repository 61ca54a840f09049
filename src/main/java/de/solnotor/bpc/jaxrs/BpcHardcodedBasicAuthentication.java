/*
 * Runtime-retained method annotation whose two values are the credentials a request must present
 * through basic authentication.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BPC REST operation that is protected by HTTP basic authentication with the given fixed
 * credentials.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcHardcodedBasicAuthentication {

    /**
     * Both values are required, since neither has a default.
     */
    String username();

    String password();

}
