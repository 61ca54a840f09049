/*
 * Refuses an instance action for a module without instances, fixing the code to
 * MODULE_NOT_INSTANTIABLE and storing the module ID under "moduleId".
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * An instance-related action was asked of a module that has no instances.
 */
public class ModuleNotInstantiableException extends SystemException {

    public ModuleNotInstantiableException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module '${moduleId}' is not instantiable.", MapUtil.mapOf("moduleId", moduleId));
    }

}
