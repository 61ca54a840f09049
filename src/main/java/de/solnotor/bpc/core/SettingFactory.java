/*
 * Static helper that turns a setting in map form into a SimpleSettingImpl through the shared
 * JsonUtil converter; the private constructor keeps the class from being instantiated.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.util.Map;

/**
 * Creates Setting objects from their JSON map form (fields id, moduleId, instanceId,
 * instanceType, name, type, value and "_"-prefixed custom fields).
 */
public final class SettingFactory {

    private SettingFactory() {
    }

    /**
     * Returns null for a null map; throws IllegalArgumentException when the map does not fit.
     */
    public static Setting parseMapSetting(Map<String, Object> settingAsMap) {
        if (settingAsMap == null) {
            return null;
        }
        // The conversion is left entirely to JsonUtil; an empty map gets no special case here and
        // goes to the converter like any other.
        return JsonUtil.getInstance().convertJavaContainerToPojo(settingAsMap, SimpleSettingImpl.class);
    }
}
