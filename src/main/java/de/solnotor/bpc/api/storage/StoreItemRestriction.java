/*
 * Describes who may access a stored item. It is either a single user, or any mix of organisation,
 * role and right sets. The constructor gives the user priority and discards the sets when a user
 * is given. hasAccess requires each non-empty set to share at least one entry with the session: OR
 * within a set, AND across sets. isValid tells whether any criterion is set at all, because
 * build() accepts a restriction with none.
 */
package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Unlike StoreItem, this class lets unknown JSON properties be ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreItemRestriction {

  private final String user;
  private final Set<String> organisations;
  private final Set<String> roles;
  private final Set<String> rights;

  private StoreItemRestriction(final StoreItemRestrictionBuilder storeItemRestrictionBuilder) {

    // A non-empty user wins. For example, withUser("u").withRoles("r").build() keeps only the
    // user, and roles become null.
    if (!StringUtil.isNullOrEmpty(storeItemRestrictionBuilder.user)) {
      this.user = storeItemRestrictionBuilder.user;
      this.organisations = null;
      this.roles = null;
      this.rights = null;
    } else {
      this.user = null;
      this.organisations = storeItemRestrictionBuilder.organisations;
      this.roles = storeItemRestrictionBuilder.roles;
      this.rights = storeItemRestrictionBuilder.rights;
    }
  }

  @JsonIgnore
  public boolean isValid() {

    if (!StringUtil.isNullOrEmpty(this.user))
      return true;
    if (this.organisations != null && !this.organisations.isEmpty())
      return true;
    if (this.roles != null && !this.roles.isEmpty())
      return true;
    if (this.rights != null && !this.rights.isEmpty())
      return true;
    return false;
  }

  /**
   * The varargs overloads copy into a new HashSet, which drops duplicates. The Set overloads keep
   * the caller's set as given.
   */
  public static StoreItemRestrictionBuilder withOrganisations(String... organisations) {

    return StoreItemRestrictionBuilder.newInstance().withOrganisations(organisations);
  }

  public static StoreItemRestrictionBuilder withOrganisations(Set<String> organisations) {

    return StoreItemRestrictionBuilder.newInstance().withOrganisations(organisations);
  }

  public static StoreItemRestrictionBuilder withRoles(String... roles) {

    return StoreItemRestrictionBuilder.newInstance().withRoles(roles);
  }

  public static StoreItemRestrictionBuilder withRoles(Set<String> roles) {

    return StoreItemRestrictionBuilder.newInstance().withRoles(roles);
  }

  public static StoreItemRestrictionBuilder withRights(String... rights) {

    return StoreItemRestrictionBuilder.newInstance().withRights(rights);
  }

  public static StoreItemRestrictionBuilder withRights(Set<String> rights) {

    return StoreItemRestrictionBuilder.newInstance().withRights(rights);
  }

  public static StoreItemRestrictionBuilder withUser(String user) {

    return StoreItemRestrictionBuilder.newInstance().withUser(user);
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Set<String> getOrganisations() {

    return this.organisations;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Set<String> getRoles() {

    return this.roles;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Set<String> getRights() {

    return this.rights;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getUser() {

    return user;
  }

  /**
   * This needs a non-null session; the StoreItem checks screen out null first. The user match
   * ignores case. For example, roles {editor} and rights {publish} deny a session that has editor
   * but lacks publish. With nothing set, every session gets access.
   */
  public boolean hasAccess(final UserSession userSession) {

    if (!StringUtil.isNullOrEmpty(this.user))
      return this.user.equalsIgnoreCase(userSession.getLoginName());
    if (this.organisations != null && !this.organisations.isEmpty() && !userSession.hasAnyOrganisation(this.organisations))
      return false;
    if (this.roles != null && !this.roles.isEmpty() && !userSession.hasAnyRole(this.roles))
      return false;
    if (this.rights != null && !this.rights.isEmpty() && !userSession.hasAnyRight(this.rights))
      return false;
    return true;
  }

  @Override
  public boolean equals(final Object o) {

    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    final StoreItemRestriction that = (StoreItemRestriction) o;
    // The constructor nulls the sets for user restrictions, so two user restrictions compare by
    // user alone.
    return Objects.equals(this.organisations, that.organisations) &&
      Objects.equals(this.roles, that.roles) &&
      Objects.equals(this.rights, that.rights) &&
      Objects.equals(this.user, that.user);
  }

  @Override
  public int hashCode() {

    return Objects.hash(this.organisations, this.roles, this.rights, this.user);
  }

  @Override
  public String toString() {

    return "StoreItemRestriction{" +
      "organisations=" + this.organisations +
      ", roles=" + this.roles +
      ", rights=" + this.rights +
      ", user='" + this.user + '\'' +
      '}';
  }

  public static class StoreItemRestrictionBuilder {

    private Set<String> organisations;
    private Set<String> roles;
    private Set<String> rights;
    private String user;

    private StoreItemRestrictionBuilder() {

    }

    private static StoreItemRestrictionBuilder newInstance() {

      return new StoreItemRestrictionBuilder();
    }

    /**
     * For example, withOrganisations("a", "a") stores {"a"}.
     */
    public StoreItemRestrictionBuilder withOrganisations(final String... organisations) {

      this.organisations = new HashSet<>(Arrays.asList(organisations));
      return this;
    }

    public StoreItemRestrictionBuilder withOrganisations(final Set<String> organisations) {

      this.organisations = organisations;
      return this;
    }

    public StoreItemRestrictionBuilder withRoles(final String... roles) {

      this.roles = new HashSet<>(Arrays.asList(roles));
      return this;
    }

    public StoreItemRestrictionBuilder withRoles(final Set<String> roles) {

      this.roles = roles;
      return this;
    }

    public StoreItemRestrictionBuilder withRights(final String... rights) {

      this.rights = new HashSet<>(Arrays.asList(rights));
      return this;
    }

    public StoreItemRestrictionBuilder withRights(final Set<String> rights) {

      this.rights = rights;
      return this;
    }

    public StoreItemRestrictionBuilder withUser(final String user) {

      this.user = user;
      return this;
    }

    /**
     * No validation happens here, so a restriction with no criteria can be built; isValid reports
     * that case.
     */
    public StoreItemRestriction build() {

      return new StoreItemRestriction(this);
    }
  }

}
