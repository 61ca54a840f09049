/*
 * Exposes a module's identity, configuration and bundle; the JsonIgnore marks keep the bundle, the
 * defaults and the manager out of JSON output, so serialized modules carry their ID, name and
 * configuration.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.osgi.framework.Bundle;

/**
 * A BPC module (e.g. "_core", "logservice", "backendconnection"), identified by its ID and holding
 * its configuration. The ModuleManager creates it, sets its bundle and then its persisted
 * configuration.
 */
public interface Module {

    String getModuleId();

    String getModuleName();

    ModuleConfiguration getConfiguration();

    /**
     * Replaces the whole configuration object, not single settings.
     */
    void setConfiguration(ModuleConfiguration moduleConfiguration);

    /**
     * The default settings of the module, usually read from a defaults JSON file of its bundle.
     */
    @JsonIgnore
    ModuleConfiguration getDefaultConfiguration();

    @JsonIgnore
    Bundle getModuleBundle();

    void setModuleBundle(Bundle moduleBundle);

    @JsonIgnore
    ModuleManager getModuleManager();

    void destroy();

}
