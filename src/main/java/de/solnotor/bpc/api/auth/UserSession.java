/*
 * Describes what a session must answer: who the user is, when the session expires, and which
 * roles, rights and organisations it holds. The hasAny defaults build on the single checks, and
 * the module access defaults build on hasRole. An implementation therefore only supplies the
 * single checks to get all the access rules.
 */
package de.solnotor.bpc.api.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session of an authenticated user: identity, roles, rights, organisations and the module
 * access checks based on them. Serialized to JSON (login responses, flow calls), except the
 * sensitive custom data.
 */
public interface UserSession {

    String getSessionId();

    String getLoginName();

    Date getExpirationDate();

    /**
     * Releases the resources the identity provider holds for this session.
     */
    void destroy();

    /**
     * Answered by the implementation; the default methods below rely on it.
     */
    boolean hasRole(String role);

    boolean hasRight(String right);

    boolean hasOrganisation(String organisation);

    default boolean hasAnyRole(Collection<String> roles) {
        // False for a null or empty collection; stops at the first role that hasRole accepts.
        return roles != null && roles.stream().anyMatch(this::hasRole);
    }

    default boolean hasAnyRight(Collection<String> rights) {
        return rights != null && rights.stream().anyMatch(this::hasRight);
    }

    default boolean hasAnyOrganisation(Collection<String> organisations) {
        return organisations != null && organisations.stream().anyMatch(this::hasOrganisation);
    }

    List<Role> getRoles();

    /**
     * The organisations active in this session.
     */
    List<Organisation> getOrganisations();

    /**
     * The organisations the user has but which are not active in this session.
     */
    Set<InactiveOrganisation> getInactiveOrganisations();

    /**
     * Mutable, always the same instance; accepts null values.
     */
    Map<String, Object> getCustomData();

    /**
     * Mutable, always the same instance; accepts null values. Holds tokens and other data that must
     * never be serialized.
     */
    @JsonIgnore
    Map<String, Object> getSensitiveCustomData();

    boolean hasImpersonator();

    String getImpersonatorUsername();

    /*
     * Module access: every user session may load modules and use their instances; creating and
     * deleting instances and changing settings is for holders of the role bpcadmin.
     */

    default boolean hasLoadModuleRight(String moduleId) {
        // Depends only on a non-null ID; no role is checked.
        return moduleId != null;
    }

    default boolean hasLoadModuleRight(Module module) {
        // Delegates, so an override of the String variant also governs this one.
        return module != null && hasLoadModuleRight(module.getModuleId());
    }

    default boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {
        return moduleInstance != null;
    }

    default boolean hasCreateModuleInstancesRight(InstantiableModule module) {
        // The role name bpcadmin is hard-coded here and in the delete and settings checks below.
        return module != null && hasRole("bpcadmin");
    }

    default boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {
        return moduleInstance != null && hasRole("bpcadmin");
    }

    /**
     * The module may also be a ModuleInstance.
     */
    default boolean hasWriteAccessToSetting(Module module, Setting setting) {
        return module != null && setting != null && hasRole("bpcadmin");
    }

    default boolean hasWriteAccessToSettings(Module module, Iterable<? extends Setting> settings) {
        // A null iterable is refused, but an empty one passes: a session without bpcadmin still
        // gets true for no settings.
        if (settings == null) {
            return false;
        }
        for (Setting setting : settings) {
            // Checked per setting, so an override of hasWriteAccessToSetting can refuse single
            // settings; one refusal refuses all of them.
            if (!hasWriteAccessToSetting(module, setting)) {
                return false;
            }
        }
        return true;
    }

}
