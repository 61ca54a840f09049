/*
 * Runtime-retained method annotation whose single value describes the operation's result, so it
 * can be written as @ReturnDescription("...").
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the result of a BPC REST operation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReturnDescription {

    String value();

}
