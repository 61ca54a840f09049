/*
 * Turns a default backup setting and a set of aliases into a BackupSetting through that class's
 * package-private constructor.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Map;

/**
 * Creates the backup setting of a set of indices from a default backup setting of the `_core`
 * module (e.g. "defaultLogServiceIndicesBackup"), whose value is a JSON map.
 */
public final class BackupSettingFactory {

    private BackupSettingFactory() {
    }

    @SuppressWarnings("unchecked")
    public static BackupSetting createFrom(Setting defaultBackupSetting, Collection<String> aliases) {
        // Without a default setting the values are empty, and the result carries only the aliases.
        Map<String, Object> values = (defaultBackupSetting != null) ? defaultBackupSetting.getSettingValue().asMap(null) : null;
        return new BackupSetting(values, aliases);
    }

}
