/*
 * Hands the non-null settings to a SettingsImpl and returns the list that SettingsImpl masks.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Masks the values of password settings (with {@link SettingsImpl#PASSWORD_MASK}) for output, e.g.
 * in audit log entries.
 */
public class MaskPasswords {

    /**
     * Returns copies of the settings, those of password settings with the mask as value; the
     * settings themselves are not changed and null entries are left out.
     */
    public List<Setting> maskPasswords(List<Setting> settings) {
        if (settings == null) {
            // Null input gives an empty, modifiable list rather than null.
            return new ArrayList<>();
        }
        return new SettingsImpl(settings.stream().filter(Objects::nonNull).toList()).maskPasswords();
    }

}
