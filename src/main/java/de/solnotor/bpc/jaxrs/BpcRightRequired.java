/*
 * Runtime-retained method annotation that names the single right an operation needs.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BPC REST operation that needs a user session with the given right.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcRightRequired {

    String right();

    /**
     * Default text for a missing right; each method can set its own.
     */
    String message() default "The required right is missing.";

}
