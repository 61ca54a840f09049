/*
 * Contract of a setting validator: callers ask canValidate for a module, instance or single
 * setting, then call the matching validate method. That method either fails with
 * ValidationException or returns frontend warnings.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

/**
 * Validates settings before they are stored; registered as OSGi service and used by the
 * ModuleManager. The validate methods return warnings for the frontend, or null when there are
 * none.
 */
public interface SettingValidator {

    void destroy();

    /**
     * Matches by module ID, instance ID and instance type rather than by a single setting.
     */
    boolean canValidate(String moduleId, String moduleInstanceId, String instanceType);

    boolean canValidate(Setting setting);

    List<FrontendWarningException> validate(Setting setting) throws ValidationException;

    /**
     * Validates all settings together; the map holds the existing settings merged with the changed
     * ones, keyed by setting name.
     */
    List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType,
            Map<String, Setting> settings) throws ValidationException;

}
