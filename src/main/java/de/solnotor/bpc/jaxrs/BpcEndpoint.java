/*
 * Runtime-retained method annotation, read by reflection when the operation is invoked.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BPC REST operation that needs no user session; BpcJAXRSInvoker still checks the IP
 * pinning of an existing session unless skipped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcEndpoint {

    /**
     * True skips the IP pinning check of an existing session; by default the check runs.
     */
    boolean skipIpPinningCheck() default false;

}
