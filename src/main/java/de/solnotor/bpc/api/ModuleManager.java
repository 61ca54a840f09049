/*
 * Central point for finding modules and checking their settings. Modules are found by ID or by
 * class, in a null-returning form or an exception-throwing form. The validate methods run the
 * registered SettingValidators over the changed settings together with the existing ones, and they
 * return warnings separately from a ValidationException. performConnectionTest hands an instance
 * to the ConnectionTester services.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * OSGi service that loads the BPC modules and manages their configurations.
 */
public interface ModuleManager {

    /**
     * Returns null when no module with this ID is loaded.
     */
    Module getModule(String moduleId);

    /**
     * Throws ModuleNotFoundException instead of returning null like getModule.
     */
    Module getModuleById(String moduleId) throws ModuleNotFoundException;

    <T extends Module> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;

    /**
     * The loaded modules keyed by module ID.
     */
    Map<String, Module> getLoadedModules();

    /**
     * All known modules keyed by module ID, loaded or not.
     */
    Map<String, Module> getAllModules();

    /**
     * Runs the registered SettingValidators for the changed module settings. Returns warnings for
     * the frontend, or null when there are none.
     */
    List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings changedSettings)
            throws ValidationException;

    /**
     * Runs the registered SettingValidators for the changed instance settings; existingSettings is
     * null when the instance is about to be created.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceId, String instanceType,
            Settings existingSettings, Settings changedSettings) throws ValidationException;

    /**
     * Performs a connection test using the first ConnectionTester that can handle the instance.
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData)
            throws ConnectionTestException, SystemException;

    /**
     * Returned as a plain int, so callers can compare it numerically with the version they expect.
     */
    int getModelVersionOfBpcConfigurationIndex();

}
