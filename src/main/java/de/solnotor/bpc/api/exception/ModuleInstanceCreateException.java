/*
 * Reports a failed creation of a module instance, always under MODULE_INSTANCE_CREATE_FAILED, with
 * a message and properties from the caller.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A module instance could not be created.
 */
public class ModuleInstanceCreateException extends SystemException {

    public ModuleInstanceCreateException(String message, Map<String, Object> properties) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, message, properties);
    }

}
