/*
 * Reports a missing configuration of a module or instance, always under
 * MODULE_CONFIGURATION_MISSING; the caller supplies the message and properties.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A (default) configuration of a module or module instance is missing.
 */
public class ModuleConfigurationNotFoundException extends SystemException {

    public ModuleConfigurationNotFoundException(String message, Map<String, Object> properties) {
        super(BpcErrorCode.MODULE_CONFIGURATION_MISSING, message, properties);
    }

}
