/*
 * Holds a user's session data as read-only snapshots taken from a UserSessionImplBuilder, plus two
 * mutable synchronized maps for data added while the session lives. The builder collects the
 * values and replaces null collections with empty ones; build passes the builder to the protected
 * constructor. The constructor copies every collection, so changes that callers later make to
 * their own collections do not reach the session. Subclasses call the same constructor with
 * builders they fill themselves. The role, right and organisation checks scan by name, and
 * impersonation is read from a map stored in the custom data.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The plain user session: who the user is, the roles, rights and organisations, and two data
 * maps. Built with {@link UserSessionImplBuilder}. The session ID and the sensitive custom data
 * are never serialized.
 */
public class UserSessionImpl implements UserSession {

    /**
     * Key in customData for the impersonating user. The stored value counts only when it is a Map,
     * and getImpersonatorUsername reads its "username" entry.
     */
    public static final String CUSTOM_DATA_IMPERSONATOR = "impersonator";

    private final String sessionId;
    private final String loginName;
    private final String firstName;
    private final String lastName;
    private final String email;
    /**
     * Set once from the builder and never refreshed here; it is null when the builder was given no
     * date.
     */
    private final Date expirationDate;
    private final List<Organisation> organisations;
    private final Set<InactiveOrganisation> inactiveOrganisations;
    private final List<Role> roles;
    private final Set<Right> rights;
    /**
     * Only the outer map is copied in the constructor; the lists inside it are the same objects
     * the builder was given.
     */
    private final Map<String, List<String>> principals;

    // Synchronized maps: they accept null values, and callers synchronize on them.
    private final Map<String, Object> customData = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Object> sensitiveCustomData = Collections.synchronizedMap(new HashMap<>());

    /**
     * Sessions come from build or from subclass constructors. Each collection is wrapped
     * unmodifiable over a fresh copy. The LinkedHashSet copies keep the builder's order and drop
     * duplicates by equals.
     */
    protected UserSessionImpl(UserSessionImplBuilder builder) {
        this.sessionId = builder.sessionId;
        this.loginName = builder.loginName;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.email = builder.email;
        this.expirationDate = builder.expirationDate;
        this.organisations = Collections.unmodifiableList(new ArrayList<>(builder.organisations));
        this.inactiveOrganisations = Collections.unmodifiableSet(new LinkedHashSet<>(builder.inactiveOrganisations));
        this.roles = Collections.unmodifiableList(new ArrayList<>(builder.roles));
        this.rights = Collections.unmodifiableSet(new LinkedHashSet<>(builder.rights));
        this.principals = Collections.unmodifiableMap(new HashMap<>(builder.principals));
    }

    @JsonIgnore
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Nothing to release for a plain session.
     */
    @Override
    public void destroy() {
    }

    @Override
    public boolean hasRole(String role) {
        // A null argument never matches, because equals on a non-null name returns false for null.
        // Roles with a null name are skipped. The comparison is case-sensitive.
        for (Role r : roles) {
            if (r.getName() != null && r.getName().equals(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasRight(String right) {
        // Same linear scan as hasRole, over the rights set.
        for (Right r : rights) {
            if (r.getName() != null && r.getName().equals(right)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the active organisations count.
     */
    @Override
    public boolean hasOrganisation(String organisation) {
        // Inactive organisations live in a separate set that is not consulted here. For example, a
        // JaasSession logged in with tenant "A" answers true only for "A".
        for (Organisation o : organisations) {
            if (o.getName() != null && o.getName().equals(organisation)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Role> getRoles() {
        // The list is unmodifiable; adding to it throws UnsupportedOperationException.
        return roles;
    }

    public Set<Right> getRights() {
        return rights;
    }

    @Override
    public List<Organisation> getOrganisations() {
        return organisations;
    }

    @Override
    public Set<InactiveOrganisation> getInactiveOrganisations() {
        return inactiveOrganisations;
    }

    public Map<String, List<String>> getPrincipals() {
        return principals;
    }

    @Override
    public Map<String, Object> getCustomData() {
        // Returns the live synchronized map, so a write is seen by every holder of this session.
        // Iterating over it needs a synchronized block on the map itself.
        return customData;
    }

    @JsonIgnore
    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    /**
     * True when the custom data holds the impersonator (as map), i.e. another user acts as this
     * user.
     */
    @Override
    public boolean hasImpersonator() {
        // instanceof is false for null, so a missing key and a value that is not a map both mean
        // there is no impersonator.
        return customData.get(CUSTOM_DATA_IMPERSONATOR) instanceof Map;
    }

    @Override
    public String getImpersonatorUsername() {
        Object impersonator = customData.get(CUSTOM_DATA_IMPERSONATOR);
        // The value is bound only when it is a Map. A "username" entry of any type is turned into
        // text with toString; for example, an Integer 7 gives "7".
        if (impersonator instanceof Map<?, ?> impersonatorMap) {
            Object username = impersonatorMap.get("username");
            return username == null ? null : username.toString();
        }
        return null;
    }

    @Override
    public String toString() {
        // never the session ID
        return getClass().getSimpleName() + "[loginName=" + loginName + "]";
    }

    /**
     * Collects the values of a UserSessionImpl; missing collections are empty.
     */
    public static class UserSessionImplBuilder {

        private String sessionId;
        private String loginName;
        private String firstName;
        private String lastName;
        private String email;
        private Date expirationDate;
        /**
         * With these defaults, a builder given no collections yields a session with empty lists,
         * sets and maps rather than nulls.
         */
        private Collection<? extends Organisation> organisations = Collections.emptyList();
        private Collection<InactiveOrganisation> inactiveOrganisations = Collections.emptyList();
        private Collection<Role> roles = Collections.emptyList();
        private Collection<Right> rights = Collections.emptyList();
        private Map<String, List<String>> principals = Collections.emptyMap();

        /**
         * Protected so that instances come from newInstance or from subclasses of the builder.
         */
        protected UserSessionImplBuilder() {
        }

        public static UserSessionImplBuilder newInstance() {
            return new UserSessionImplBuilder();
        }

        /**
         * Every setter returns the builder so that calls can be chained. A repeated call
         * overwrites the earlier value, and null is accepted for the scalar values.
         */
        public UserSessionImplBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public UserSessionImplBuilder withLoginName(String loginName) {
            this.loginName = loginName;
            return this;
        }

        public UserSessionImplBuilder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserSessionImplBuilder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserSessionImplBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserSessionImplBuilder withExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public UserSessionImplBuilder withOrganisations(Collection<? extends Organisation> organisations) {
            // A null argument restores the empty default. The collection itself is held by
            // reference until build copies it, so changes made to it before build are taken over.
            this.organisations = organisations == null ? Collections.emptyList() : organisations;
            return this;
        }

        public UserSessionImplBuilder withInactiveOrganisations(Collection<InactiveOrganisation> inactiveOrganisations) {
            this.inactiveOrganisations = inactiveOrganisations == null ? Collections.emptyList() : inactiveOrganisations;
            return this;
        }

        public UserSessionImplBuilder withRoles(Collection<Role> roles) {
            this.roles = roles == null ? Collections.emptyList() : roles;
            return this;
        }

        public UserSessionImplBuilder withRights(Collection<Right> rights) {
            this.rights = rights == null ? Collections.emptyList() : rights;
            return this;
        }

        public UserSessionImplBuilder withPrincipals(Map<String, List<String>> principals) {
            this.principals = principals == null ? Collections.emptyMap() : principals;
            return this;
        }

        /**
         * Can be called more than once; each call copies the builder's current collections into a
         * new, independent session.
         */
        public UserSession build() {
            return new UserSessionImpl(this);
        }
    }

}
