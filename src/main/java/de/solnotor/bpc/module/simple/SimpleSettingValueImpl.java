/*
 * Adapts a Setting to the SettingValue interface by handing each typed read to SettingValueUtil
 * together with the caller's fallback. The wrapper stores only the Setting and caches nothing, so
 * each call reads through again. @JsonIgnoreType makes Jackson skip any property of this type when
 * it serializes an object that holds one.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.List;
import java.util.Map;

@JsonIgnoreType
public class SimpleSettingValueImpl implements SettingValue {

    /**
     * Held for the wrapper's lifetime and passed unchanged to every SettingValueUtil call.
     */
    private final Setting setting;

    public SimpleSettingValueImpl(Setting setting) {
        this.setting = setting;
    }


    @Override
    public boolean asBoolean() {
        // The no-argument form uses false as the fallback.
        return SettingValueUtil.getValueAsBoolean(setting, false);
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        return SettingValueUtil.getValueAsBoolean(setting, defaultValue);
    }

    @Override
    public int asInt(int defaultValue) {
        return SettingValueUtil.getValueAsInt(setting, defaultValue);
    }

    @Override
    public long asLong(long defaultValue) {
        return SettingValueUtil.getValueAsLong(setting, defaultValue);
    }

    @Override
    public String asString() {
        // Passes null as the fallback, so callers of this form must handle a null result whenever
        // the util falls back.
        return SettingValueUtil.getValueAsString(setting, null);
    }

    @Override
    public String asString(String defaultValue) {
        return SettingValueUtil.getValueAsString(setting, defaultValue);
    }

    @Override
    public String asTrimmedString(String defaultValue) {
        String value = SettingValueUtil.getValueAsString(setting, defaultValue);
        // Trimming runs after the fallback is applied, so a fallback is trimmed too: default " x "
        // yields "x". A null value or null default comes back as null.
        return value == null?null:value.trim();
    }

    @Override
    public List asList() {
        return SettingValueUtil.getValueAsList(setting, null);
    }

    @Override
    public List asList(List defaultValue) {
        return SettingValueUtil.getValueAsList(setting, defaultValue);
    }

    @Override
    public Map asMap() {
        return SettingValueUtil.getValueAsMap(setting, null);
    }

    @Override
    public Map asMap(Map defaultValue) {
        return SettingValueUtil.getValueAsMap(setting, defaultValue);
    }

}
