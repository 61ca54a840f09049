/*
 * Lets callers carry any enum-defined code, such as BpcErrorCode, as one type.
 */
package de.solnotor.bpc.api;

/**
 * An error code: implemented by enums, so each code also has a name (the enum constant name) next
 * to its number.
 */
public interface ErrorCode {

    int getNumber();

}
