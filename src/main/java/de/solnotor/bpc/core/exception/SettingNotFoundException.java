/*
 * Reports a missing module setting with a fixed error code. The map built from the two arguments
 * supplies the values under the keys "module" and "setting", which match the placeholders in the
 * message.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A module has no setting of the given name.
 */
public class SettingNotFoundException extends SystemException {

    public SettingNotFoundException(String moduleId, String settingName) {
        super(CoreErrorCode.MODULE_SETTING_NOT_FOUND, "The setting '${setting}' of module '${module}' was not found.",
                MapUtil.mapOf("module", moduleId, "setting", settingName));
    }

}
