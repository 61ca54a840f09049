/*
 * Serves user organisations, roles and rights from an IdentityProviderMappings instance built from
 * the identity provider's module configuration. The getters read the current mappings and wrap
 * each name with the matching factory. Every add or delete goes through change, which works on a
 * copy, writes the result to the identity_provider setting and only then replaces the held
 * mappings. initialize may be called again to reload from a new configuration, and all access to
 * the two fields goes through synchronized methods.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the organisations, roles and rights of users on the BPC side, in the setting
 * identityProvider_mappings of the identity provider instance, for the operations the identity
 * provider itself does not support. The mappings are read when the handler is (re)initialized and
 * kept up to date by its own changes.
 */
public class UnsupportedIdentityProviderOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(UnsupportedIdentityProviderOperationsFallbackHandler.class);

    static final String SETTING_MAPPINGS = "identityProvider_mappings";

    /**
     * Both fields are set together in initialize and replaced only under the object lock.
     */
    private ModuleConfiguration moduleConfiguration;
    private IdentityProviderMappings mappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(ModuleConfiguration identityProviderModuleConfiguration) {
        // The constructor goes through the same path as a later reload, so a null configuration
        // fails here too.
        initialize(identityProviderModuleConfiguration);
    }

    /**
     * (Re)reads the mappings from the module configuration of the identity provider.
     */
    public synchronized void initialize(ModuleConfiguration identityProviderModuleConfiguration) {
        if (identityProviderModuleConfiguration == null) {
            // The check comes before any field is assigned, so a failed reload keeps the previous
            // configuration and mappings.
            throw new IllegalArgumentException("The module configuration of the identity provider is missing.");
        }
        IdentityProviderMappings configuredMappings = new IdentityProviderConfiguration(identityProviderModuleConfiguration).getIdentityProviderMappings();
        this.moduleConfiguration = identityProviderModuleConfiguration;
        // Missing or unreadable mappings become an empty instance, so the getters never meet null.
        this.mappings = configuredMappings == null ? new IdentityProviderMappings(null) : configuredMappings;
    }

    /**
     * Synchronized so readers always see the mappings last set by initialize or change; the
     * instance returned is then read without the lock.
     */
    private synchronized IdentityProviderMappings getMappings() {
        return mappings;
    }

    public Set<Organisation> getUserOrganisations(String user) {
        Set<Organisation> result = new LinkedHashSet<>();
        // Names that are equal give equal results only if Organisation defines equality; the set
        // itself dedupes by that.
        getMappings().getUserEntries(user, IdentityProviderMappings.ORGANISATIONS).forEach(name -> result.add(OrganisationFactory.getOrganisation(name)));
        return result;
    }

    public Set<Role> getUserRoles(String user) {
        Set<Role> result = new LinkedHashSet<>();
        getMappings().getUserEntries(user, IdentityProviderMappings.ROLES).forEach(name -> result.add(RolesFactory.getRole(name)));
        return result;
    }

    public Set<Right> getUserRights(String user) {
        Set<Right> result = new LinkedHashSet<>();
        getMappings().getUserEntries(user, IdentityProviderMappings.RIGHTS).forEach(name -> result.add(RightFactory.getRight(name)));
        return result;
    }

    /**
     * Over all users, so the result is the set of every organisation mapped to anyone.
     */
    public Set<Organisation> getOrganisations() {
        Set<Organisation> result = new LinkedHashSet<>();
        getMappings().getAllEntries(IdentityProviderMappings.ORGANISATIONS).forEach(name -> result.add(OrganisationFactory.getOrganisation(name)));
        return result;
    }

    public Set<Role> getRoles() {
        Set<Role> result = new LinkedHashSet<>();
        getMappings().getAllEntries(IdentityProviderMappings.ROLES).forEach(name -> result.add(RolesFactory.getRole(name)));
        return result;
    }

    public Set<Right> getRights() {
        Set<Right> result = new LinkedHashSet<>();
        getMappings().getAllEntries(IdentityProviderMappings.RIGHTS).forEach(name -> result.add(RightFactory.getRight(name)));
        return result;
    }

    /**
     * Adding a name the user already has changes nothing and writes nothing.
     */
    public void addOrganisation(String user, String organisation) throws SettingException {
        change(user, IdentityProviderMappings.ORGANISATIONS, organisation, true);
    }

    public void addRole(String user, String role) throws SettingException {
        change(user, IdentityProviderMappings.ROLES, role, true);
    }

    public void addRight(String user, String right) throws SettingException {
        change(user, IdentityProviderMappings.RIGHTS, right, true);
    }

    /**
     * Deleting a name the user does not have, or for an unknown user, changes nothing and writes
     * nothing.
     */
    public void deleteOrganisation(String user, String organisation) throws SettingException {
        change(user, IdentityProviderMappings.ORGANISATIONS, organisation, false);
    }

    public void deleteRole(String user, String role) throws SettingException {
        change(user, IdentityProviderMappings.ROLES, role, false);
    }

    public void deleteRight(String user, String right) throws SettingException {
        change(user, IdentityProviderMappings.RIGHTS, right, false);
    }

    /**
     * Changes the mappings and stores them in the setting when something changed.
     */
    private synchronized void change(String user, String kind, String name, boolean add) throws SettingException {
        LOGGER.info("change user={}, kind={}, name={}, add={}", user, kind, name, add);
        // The change is made on a deep copy through asMap, so if storing the setting fails the
        // held mappings stay as they were.
        IdentityProviderMappings changedMappings = new IdentityProviderMappings(mappings.asMap());
        boolean changed = add ? changedMappings.addUserEntry(user, kind, name) : changedMappings.removeUserEntry(user, kind, name);
        if (!changed) {
            return;
        }

        // An existing setting is copied so its identifying fields are kept and only the value is
        // replaced.
        Setting existing = moduleConfiguration.getSetting(SETTING_MAPPINGS);
        SimpleSettingImpl setting;
        if (existing != null) {
            setting = new SimpleSettingImpl(existing);
        } else {
            // With no setting yet, one is built from scratch, with the instance ID taken from the
            // identity provider configuration.
            setting = new SimpleSettingImpl();
            setting.setModuleId("backendconnection");
            setting.setInstanceId(new IdentityProviderConfiguration(moduleConfiguration).getInstanceId());
            setting.setInstanceType("identity_provider");
            setting.setName(SETTING_MAPPINGS);
            setting.setType("json");
        }
        setting.setValue(changedMappings.asMap());
        // If this throws, the method leaves before the next line, so memory and the stored setting
        // stay in agreement.
        moduleConfiguration.updateSetting(setting);
        // The copy becomes current only after the setting was stored.
        mappings = changedMappings;
    }

}
