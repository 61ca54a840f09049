/*
 * Describes one stored setting with setters for module ID, instance ID, instance type and value.
 * It gives the raw value along with a typed SettingValue view, and the underscore fields through
 * the nested CustomFields view.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.Collections;
import java.util.Map;

/**
 * A single setting of a module or module instance. Its ID is moduleId + "_" + instanceId + "_" +
 * name; module level settings use the instance ID "noinstance". Custom fields are the additional
 * fields whose names start with "_" (e.g. "_schema").
 */
public interface Setting {

    /**
     * Built from module ID, instance ID and name, e.g. logservice_noinstance_level for a
     * module-level setting named level.
     */
    String getId();

    String getModuleId();

    void setModuleId(String moduleId);

    String getInstanceId();

    void setInstanceId(String instanceId);

    String getInstanceType();

    void setInstanceType(String instanceType);

    String getName();

    /**
     * The setting type, e.g. "text", "json", "boolean", "int" or "password".
     */
    String getType();

    Object getValue();

    void setValue(Object value);

    /**
     * Typed access to the value; never null.
     */
    @JsonIgnore
    SettingValue getSettingValue();

    /**
     * Never null.
     */
    @JsonIgnore
    CustomFields getCustomFields();

    /**
     * Read-only view of the "_"-prefixed custom fields of a setting.
     */
    @JsonIgnoreType
    final class CustomFields {

        private final Map<String, Object> fields;

        public CustomFields(Map<String, Object> fields) {
            // A null map becomes an empty map; otherwise the view is read-only but still shows
            // later changes to the caller's map, since the map is not copied.
            this.fields = fields == null ? Collections.emptyMap() : Collections.unmodifiableMap(fields);
        }

        /**
         * Returns null when the field is missing; other values than strings are converted with
         * String.valueOf.
         */
        public String getStringValue(String key) {
            Object value = fields.get(key);
            // For example an Integer 5 gives "5" and a Boolean true gives "true".
            return value == null ? null : String.valueOf(value);
        }

        public Map<String, Object> asMap() {
            // Returns the read-only view; put or remove on it throws
            // UnsupportedOperationException.
            return fields;
        }
    }

}
