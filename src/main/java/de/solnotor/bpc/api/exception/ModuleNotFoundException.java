/*
 * Reports an unknown or unloaded module, storing the requested ID under "moduleId", the key that
 * the message placeholder uses.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A module is not loaded or does not exist.
 */
public class ModuleNotFoundException extends SystemException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "The module '${moduleId}' was not found.", MapUtil.mapOf("moduleId", moduleId));
    }

}
