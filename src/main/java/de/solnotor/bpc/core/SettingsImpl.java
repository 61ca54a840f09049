/*
 * Holds a private list of settings and masks or unmasks password values. maskPasswords returns
 * copies in which non-empty password values are replaced by the mask, leaving the held objects
 * unchanged. unmaskPasswords does the reverse in place: it writes stored values back into the held
 * settings wherever the mask came back unchanged. As a result, a setting handed out masked and
 * sent back unedited gets its stored value again.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * List based Settings. The constructors copy the list, not the Setting objects.
 */
public class SettingsImpl implements Settings {

    public static final String PASSWORD_MASK = "******";
    public static final String TYPE_PASSWORD = "password";

    /**
     * Insertion order is kept and duplicate names are not merged; both constructors leave the list
     * empty for null input.
     */
    private final List<Setting> settings = new ArrayList<>();

    public SettingsImpl(Collection<? extends Setting> settings) {
        if (settings != null) {
            this.settings.addAll(settings);
        }
    }

    public SettingsImpl(Settings settings) {
        if (settings != null) {
            // Settings is iterable, so its elements are added one by one in iteration order.
            settings.forEach(this.settings::add);
        }
    }

    public static boolean isPasswordSetting(Setting setting) {
        return setting != null && TYPE_PASSWORD.equalsIgnoreCase(setting.getType());
    }

    /**
     * True for password settings with a non-empty value.
     */
    public static boolean isMaskablePasswordSetting(Setting setting) {
        return isPasswordSetting(setting) && setting.getValue() != null && !"".equals(setting.getValue());
    }

    @Override
    public Iterator<Setting> iterator() {
        // The wrapper makes remove() on the iterator throw UnsupportedOperationException, so
        // callers cannot shrink the list, though they can still change the Setting objects
        // themselves.
        return Collections.unmodifiableList(settings).iterator();
    }

    @Override
    public boolean isEmpty() {
        return settings.isEmpty();
    }

    @Override
    public List<String> getNames() {
        // One name per setting in list order, with duplicates and null names included.
        List<String> names = new ArrayList<>();
        for (Setting setting : settings) {
            names.add(setting.getName());
        }
        return names;
    }

    /**
     * A setting is unmasked when its value is the mask and it or the stored setting of the same
     * name is a password setting.
     */
    @Override
    public void unmaskPasswords(Settings storedSettings) {
        if (storedSettings == null) {
            return;
        }
        for (Setting setting : settings) {
            // Only values exactly equal to the mask are replaced; any other value, such as a newly
            // typed password, is kept as sent.
            if (!PASSWORD_MASK.equals(setting.getValue())) {
                continue;
            }
            for (Setting storedSetting : storedSettings) {
                if (storedSetting.getName() != null && storedSetting.getName().equals(setting.getName())
                        && (isPasswordSetting(setting) || isPasswordSetting(storedSetting))) {
                    setting.setValue(storedSetting.getValue());
                    break;
                }
            }
        }
    }

    @Override
    public List<Setting> maskPasswords() {
        List<Setting> result = new ArrayList<>();
        for (Setting setting : settings) {
            SimpleSettingImpl copy = new SimpleSettingImpl(setting);
            // Null and empty password values are copied unmasked, so an unset password stays
            // distinguishable from a set one.
            if (isMaskablePasswordSetting(setting)) {
                copy.setValue(PASSWORD_MASK);
            }
            result.add(copy);
        }
        return result;
    }
}
