/*
 * Manages the instances of one module: it validates and resolves the instance ID and type, stamps
 * them onto the configuration's settings, builds the instance reflectively and registers it in a
 * concurrent map. When the current module manager also implements ModuleInstancesPersistence, it
 * supplies the configuration before instantiation and stores the instance after registration. If
 * storing fails, the registration is rolled back. Instances leave the map through
 * removeModuleInstance, which is called by AbstractModuleInstance.deleteInstance and by the
 * deleted event. destroy() tears down all instances and the module's own state.
 */
package de.solnotor.bpc.module;

import static de.solnotor.bpc.util.MapUtil.mapOf;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Base class of modules with instances. Keeps the instances in memory keyed by instance ID and
 * creates them reflectively from getModuleInstanceClass(), which needs a public constructor
 * (InstantiableModule, ModuleConfiguration, String instanceId, String instanceType) or
 * (InstantiableModule, ModuleConfiguration, String instanceId). When the module manager is a
 * {@link ModuleInstancesPersistence}, new instances get their configuration from it and are stored
 * through it.
 */
public abstract class AbstractInstantiableModule implements InstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(AbstractInstantiableModule.class);

    private static final String SETTING_MODULE_NAME = "module_name";

    /**
     * Keyed by instance ID. The concurrent map lets lookups and iteration run alongside creation
     * and removal without taking the module lock.
     */
    private final Map<String, ModuleInstance> moduleInstances = new ConcurrentHashMap<>();
    private ModuleManager moduleManager;
    private Bundle moduleBundle;
    private ModuleConfiguration moduleConfiguration;

    protected AbstractInstantiableModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    /**
     * Null by default: the module has no instance types.
     */
    @Override
    public String[] getSupportedInstanceTypes() {
        return null;
    }

    /**
     * Delegates to getDefaultInstanceConfiguration(); modules with instance types override this.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        return getDefaultInstanceConfiguration();
    }

    @Override
    public ModuleInstance getModuleInstance(String instanceId) {
        // A null ID is answered here because ConcurrentHashMap.get throws a NullPointerException
        // for a null key.
        return instanceId == null ? null : moduleInstances.get(instanceId);
    }

    @Override
    public ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(instanceId);
        if (moduleInstance == null) {
            throw new ModuleInstanceNotFoundException(getModuleId(), instanceId);
        }
        return moduleInstance;
    }

    /**
     * Looks the instance up by its ID, else by the value of its "module_name" setting.
     */
    public ModuleInstance getModuleInstanceByIdOrName(String instanceIdOrName) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(instanceIdOrName);
        if (moduleInstance != null) {
            return moduleInstance;
        }
        if (instanceIdOrName != null) {
            for (ModuleInstance mi : moduleInstances.values()) {
                // A linear scan in map iteration order. The first instance whose "module_name"
                // equals the argument wins, so with duplicate names the result is whichever one
                // comes first.
                if (instanceIdOrName.equals(mi.getConfiguration().getSettingValue(SETTING_MODULE_NAME).asString(null))) {
                    return mi;
                }
            }
        }
        throw new ModuleInstanceNotFoundException(getModuleId(), instanceIdOrName);
    }

    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        return Collections.unmodifiableMap(moduleInstances);
    }

    public List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {
        List<ModuleInstance> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : moduleInstances.values()) {
            // Compares on the instance's side. A null argument therefore matches no instance that
            // has a type, and AbstractModuleInstance always sets one, defaulting to "none".
            if (moduleInstance.getInstanceType().equals(instanceType)) {
                result.add(moduleInstance);
            }
        }
        return result;
    }

    @Override
    public ModuleConfiguration getInstanceConfiguration(String instanceId) throws ModuleInstanceNotFoundException {
        return getModuleInstanceById(instanceId).getConfiguration();
    }

    /**
     * Stamps module ID, instance ID and instance type on the settings of the configuration,
     * instantiates the instance class and registers the instance. Modules without instance types
     * always use the type "none"; the others only accept one of their supported types.
     */
    @Override
    public synchronized ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration)
            throws LicenseException, ModuleInstanceCreateException {
        LOGGER.info("createModuleInstance moduleId={}, instanceId={}, instanceType={}", getModuleId(), instanceId, instanceType);

        // The ID is validated before it is used as a map key in the duplicate check below.
        if (ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
            throw new ModuleInstanceCreateException("Failed to create an instance of module '${moduleId}'. The instance ID '${instanceId}' is invalid.",
                    mapOf("moduleId", getModuleId(), "instanceId", instanceId));
        }
        // The method is synchronized, so this check and the put further down cannot race with
        // another creation of the same ID.
        if (moduleInstances.containsKey(instanceId)) {
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. It exists already.",
                    mapOf("moduleId", getModuleId(), "instanceId", instanceId));
        }

        String type = AbstractModuleInstance.NO_INSTANCE_TYPE;
        String[] supportedInstanceTypes = getSupportedInstanceTypes();
        // For example, supported types {"a", "b"} accept "a" and reject "c" or null. When the
        // module reports no types, the argument is ignored and "none" is used, even if "a" was
        // passed.
        if (supportedInstanceTypes != null) {
            if (!Arrays.asList(supportedInstanceTypes).contains(instanceType)) {
                throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. The instance type '${instanceType}' is not supported.",
                        mapOf("moduleId", getModuleId(), "instanceId", instanceId, "instanceType", instanceType));
            }
            type = instanceType;
        }

        // A null configuration becomes an empty SimpleModuleConfig, so the stamping loop and the
        // instance always have one.
        ModuleConfiguration configuration = moduleConfiguration == null ? new SimpleModuleConfig() : moduleConfiguration;
        // Stamping happens before persistence sees the configuration, so whatever it builds or
        // stores carries the module ID, the instance ID and the resolved type.
        for (Setting setting : configuration.getSettings().values()) {
            setting.setModuleId(getModuleId());
            setting.setInstanceId(instanceId);
            setting.setInstanceType(type);
        }

        // The persistence is looked up on every call from the current manager. After destroy() the
        // manager is null, so no persistence is used.
        ModuleInstancesPersistence persistence = (getModuleManager() instanceof ModuleInstancesPersistence p) ? p : null;
        if (persistence != null) {
            // The instance is built on the configuration returned here, which can differ from the
            // one passed in, for example one read from the store.
            configuration = persistence.createModuleInstanceConfiguration(this, instanceId, type, configuration);
        }

        // Registration comes before storing because storeModuleInstance is specified to run once
        // the instance is registered with its module.
        ModuleInstance moduleInstance = instantiate(instanceId, type, configuration);
        moduleInstances.put(instanceId, moduleInstance);

        if (persistence != null) {
            try {
                persistence.storeModuleInstance(moduleInstance);
            } catch (ModuleInstanceCreateException ex) {
                moduleInstances.remove(instanceId, moduleInstance);
                moduleInstance.destroy();
                throw ex;
            }
        }
        return moduleInstance;
    }

    /**
     * Tries the public four-argument constructor first and falls back to the three-argument one
     * only on NoSuchMethodException. Any other failure ends in a ModuleInstanceCreateException
     * with the cause as its reason, including a missing three-argument constructor or an exception
     * thrown inside a constructor.
     */
    private ModuleInstance instantiate(String instanceId, String instanceType, ModuleConfiguration configuration) throws ModuleInstanceCreateException {
        Class<? extends ModuleInstance> moduleInstanceClass = getModuleInstanceClass();
        try {
            try {
                return moduleInstanceClass
                        .getConstructor(InstantiableModule.class, ModuleConfiguration.class, String.class, String.class)
                        .newInstance(this, configuration, instanceId, instanceType);
            } catch (NoSuchMethodException ex) {
                return moduleInstanceClass
                        .getConstructor(InstantiableModule.class, ModuleConfiguration.class, String.class)
                        .newInstance(this, configuration, instanceId);
            }
        } catch (Exception ex) {
            // The InvocationTargetException is unwrapped, so the log and the reason show the
            // constructor's own exception rather than the reflection wrapper.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOGGER.error("Failed to instantiate the instance '{}' of module '{}'.", instanceId, getModuleId(), cause);
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}': ${reason}",
                    mapOf("moduleId", getModuleId(), "instanceId", instanceId, "reason", String.valueOf(cause)));
        }
    }

    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
    }

    /**
     * Drops the instance from this module.
     */
    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        // Only unregisters the instance. Destroying it is left to the instance's own delete path.
        removeModuleInstance(moduleInstance);
    }

    /**
     * Package-private so that AbstractModuleInstance.deleteInstance can detach itself. The key is
     * getModuleId(), which AbstractModuleInstance returns as the instance ID. The two-argument
     * remove leaves the map alone when that ID now maps to another instance.
     */
    void removeModuleInstance(ModuleInstance moduleInstance) {
        if (moduleInstance != null) {
            moduleInstances.remove(moduleInstance.getModuleId(), moduleInstance);
        }
    }

    /**
     * Destroys all instances and the configuration of the module.
     */
    @Override
    public void destroy() {
        // Each failure is logged and the loop goes on, so one broken instance does not keep the
        // others alive. Instances are destroyed rather than deleted, so no persistence deletion is
        // requested.
        for (ModuleInstance moduleInstance : moduleInstances.values()) {
            try {
                moduleInstance.destroy();
            } catch (Exception ex) {
                LOGGER.error("Failed to destroy the instance '{}' of module '{}'.", moduleInstance.getModuleId(), getModuleId(), ex);
            }
        }
        moduleInstances.clear();
        if (moduleConfiguration != null) {
            moduleConfiguration.destroy();
            moduleConfiguration = null;
        }
        // From here on getModuleManager returns null. createModuleInstance then finds no
        // persistence, and neither does deleteInstance of instances whose parent is this module.
        moduleManager = null;
    }
}
