/*
 * Holds one setting as a mutable bean that Jackson reads and writes. The setters of moduleId,
 * instanceId and name keep the id in step with those three parts. Custom fields live in one
 * insertion-ordered map: the any-setter fills it and the any-getter flattens it into the JSON
 * object. The value is wrapped on demand in a SimpleSettingValueImpl. The settingValue and
 * customFields getters are hidden from JSON, so only the listed properties and the custom keys
 * appear.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain Setting bean, used as JSON body of configuration updates and for default settings. Custom
 * fields (names starting with "_") are kept and written back as top level fields; other unknown
 * fields are ignored. The ID follows moduleId + "_" + instanceId + "_" + name whenever all three
 * are set.
 */
@JsonPropertyOrder({"id", "moduleId", "instanceId", "instanceType", "name", "type", "value"})
public class SimpleSettingImpl implements Setting {

    private String id;
    private String moduleId;
    private String instanceId;
    private String instanceType;
    private String name;
    private String type;
    private Object value;
    // Insertion order is kept, so custom fields are written back in the order they were read or
    // added. The field is final, so every view handed out works on this same map.
    private final Map<String, Object> customFields = new LinkedHashMap<>();

    public SimpleSettingImpl() {
    }

    /**
     * Copies all fields incl. the custom fields; the value itself is shared.
     */
    public SimpleSettingImpl(Setting setting) {
        // Fields are copied directly, not through the setters, so refreshId does not run and the
        // copied id is kept even when it does not match moduleId_instanceId_name.
        this.id = setting.getId();
        this.moduleId = setting.getModuleId();
        this.instanceId = setting.getInstanceId();
        this.instanceType = setting.getInstanceType();
        this.name = setting.getName();
        this.type = setting.getType();
        this.value = setting.getValue();
        this.customFields.putAll(setting.getCustomFields().asMap());
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
        refreshId();
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        refreshId();
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        refreshId();
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    @JsonIgnore
    public SettingValue getSettingValue() {
        // A new wrapper is built on each call around this bean, rather than a snapshot of the
        // value.
        return new SimpleSettingValueImpl(this);
    }

    @Override
    @JsonIgnore
    public CustomFields getCustomFields() {
        return new CustomFields(customFields);
    }

    @JsonAnyGetter
    Map<String, Object> customFieldsForJson() {
        // Returns the live map, so Jackson writes each entry as a top-level field after the
        // ordered properties; for example a custom field "_label" with value "x" comes out as
        // "_label": "x" beside "value".
        return customFields;
    }

    /**
     * Keeps fields whose names start with "_", ignores any other unknown field.
     */
    @JsonAnySetter
    public void setCustomField(String key, Object value) {
        // A repeated key replaces the earlier value, and a null value is stored like any other.
        // Keys without the prefix, such as "foo", are dropped silently.
        if (key != null && key.startsWith("_")) {
            customFields.put(key, value);
        }
    }

    // Overwrites id only when all three parts are non-null; otherwise the previous id stays,
    // whether it came from setId or an earlier derivation. Example: moduleId "core", instanceId
    // "main" and name "timeout" give "core_main_timeout". Because setId does not derive, the last
    // call wins: an id set after the three parts replaces the derived one, and a later call to one
    // of the part setters derives it again.
    private void refreshId() {
        if (moduleId != null && instanceId != null && name != null) {
            this.id = moduleId + "_" + instanceId + "_" + name;
        }
    }

    @Override
    public String toString() {
        // the value is left out, it may be a password
        return "SimpleSettingImpl{id='" + id + "', type='" + type + "'}";
    }
}
