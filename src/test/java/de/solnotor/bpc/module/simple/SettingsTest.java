/*
 * Builds SimpleModuleConfig over SettingsImpl and reads values through getSettingValue and its
 * converters. Settings come either from a JSON array shaped like a REST body or from the setting
 * helper. The tests cover conversions from stored strings, defaults for absent names, lookups that
 * keep the requested order, and password masking on the way out and back in.
 */
package de.solnotor.bpc.module.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Setting values and their conversions, and settings looked up by name, as the endpoints and
 * modules read them.
 */
class SettingsTest {

    private static Setting setting(String name, String type, Object value) {
        SimpleSettingImpl setting = new SimpleSettingImpl();
        setting.setName(name);
        setting.setType(type);
        setting.setValue(value);
        return setting;
    }

    @Test
    void valuesConvertFromTheirStoredForms() throws Exception {
        // as a REST body carries them
        SimpleSettingImpl[] settings = JsonUtil.getInstance().convertJsonStringToPojo(
                "[{\"name\":\"count\",\"type\":\"int\",\"value\":\"42\"},"
                        + "{\"name\":\"enabled\",\"type\":\"boolean\",\"value\":\"true\"},"
                        + "{\"name\":\"map\",\"type\":\"json\",\"value\":\"{\\\"a\\\":1}\"},"
                        + "{\"name\":\"list\",\"type\":\"json\",\"value\":[1,2]},"
                        + "{\"name\":\"url\",\"type\":\"text\",\"value\":\"  http://x  \",\"_schema\":\"s.json\"}]",
                SimpleSettingImpl[].class);
        ModuleConfiguration config = new SimpleModuleConfig(new SettingsImpl(List.of(settings)));

        assertEquals(42, config.getSettingValue("count").asInt(0));
        // The same stored "42" converts to both int and long.
        assertEquals(42L, config.getSettingValue("count").asLong(0));
        assertTrue(config.getSettingValue("enabled").asBoolean());
        // A JSON string value is parsed into a map.
        assertEquals(Map.of("a", 1), config.getSettingValue("map").asMap());
        assertEquals(List.of(1, 2), config.getSettingValue("list").asList());
        // asString on a list gives its compact JSON.
        assertEquals("[1,2]", config.getSettingValue("list").asString());
        assertEquals("http://x", config.getSettingValue("url").asTrimmedString(null));
        assertEquals("s.json", config.getSetting("url").getCustomFields().getStringValue("_schema"));
        // an unconvertible value gives the default
        assertEquals(7, config.getSettingValue("url").asInt(7));
    }

    @Test
    void absentSettingsGiveTheDefaults() {
        ModuleConfiguration config = new SimpleModuleConfig(new SettingsImpl(List.of(setting("a", "text", "x"))));

        assertNull(config.getSetting("missing"));
        // An absent name yields no Setting, but still yields a value object, so conversion calls
        // never start from null.
        assertNotNull(config.getSettingValue("missing"));
        assertEquals("karaf", config.getSettingValue("missing").asString("karaf"));
        // Without a default, asString gives null and asBoolean gives false.
        assertNull(config.getSettingValue("missing").asString());
        assertFalse(config.getSettingValue("missing").asBoolean());
        assertEquals(480, config.getSettingValue("missing").asInt(480));
        assertNull(config.getSettingValue("missing").asTrimmedString(null));
    }

    @Test
    void settingsAreLookedUpByName() {
        ModuleConfiguration config = new SimpleModuleConfig(new SettingsImpl(List.of(
                setting("a", "text", "1"), setting("b", "text", "2"), setting("c", "text", "3"))));

        Settings selected = config.getSettingsByName(List.of("c", "a", "missing"));

        // The order of the requested names is kept, and a missing name is left out.
        assertEquals(List.of("c", "a"), selected.getNames());
        assertEquals("2", config.getSetting("b").getValue());
        // getSettings keeps insertion order, here a, b, c.
        assertEquals(List.of("a", "b", "c"), List.copyOf(config.getSettings().keySet()));
    }

    @Test
    void passwordsAreMaskedInACopyAndUnmaskedFromTheStoredValue() {
        Setting password = setting("password", "password", "secret");
        Settings settings = new SettingsImpl(List.of(password, setting("user", "text", "bob")));

        // The masked result is a list of copies: the password value becomes PASSWORD_MASK, and
        // other values are unchanged.
        List<?> masked = (List<?>) settings.maskPasswords();
        assertEquals(SettingsImpl.PASSWORD_MASK, ((Setting) masked.get(0)).getValue());
        assertEquals("bob", ((Setting) masked.get(1)).getValue());
        // Masking leaves the stored setting's value as it was.
        assertEquals("secret", password.getValue());

        // a client sends the mask back: the stored password is kept
        Setting sentBack = setting("password", "password", SettingsImpl.PASSWORD_MASK);
        Setting changed = setting("user", "text", "alice");
        // Where a password value equals the mask, the stored value is put back; a changed
        // non-password value is kept.
        new SettingsImpl(List.of(sentBack, changed)).unmaskPasswords(settings);
        assertEquals("secret", sentBack.getValue());
        assertEquals("alice", changed.getValue());
    }
}
