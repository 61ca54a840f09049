/*
 * Reports an unknown module instance.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A module instance does not exist.
 */
public class ModuleInstanceNotFoundException extends SystemException {

    public ModuleInstanceNotFoundException(String moduleId, String moduleInstanceId) {
        // The property keys "moduleId" and "instanceId" match the message placeholders; note that
        // the parameter moduleInstanceId is stored under "instanceId".
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "The instance '${instanceId}' of module '${moduleId}' was not found.",
                MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
    }

}
