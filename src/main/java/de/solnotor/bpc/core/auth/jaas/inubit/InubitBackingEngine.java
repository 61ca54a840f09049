/*
 * Answers user, role, right, group and session queries by sending a GET request to a remote HTTP
 * identity endpoint for each call, and rejects every add, delete, update and password operation
 * with UnsupportedOperationException. Each read resolves the endpoint from the identity provider
 * configuration that is current at call time, appends an "action" query parameter (plus "user"
 * where a single user is meant), and maps the entries of the returned XML feed into Karaf
 * principals or API objects. No state is kept between calls: every request opens its own client
 * and closes it in a finally block, and checked configuration, URI and client-setup errors are
 * rethrown wrapped in RuntimeException. The IdentityManager reads are built on the principal-level
 * listing methods, and the UserSession-taking overloads ignore the session. Sessions are checked
 * through a separate JSON request, and the connection test runs against a configuration passed in
 * by the caller instead of the current one.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.auth.jaas.ExtBackingEngine;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.inubit.response.InubitFeed;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Serves two interfaces at once: the ExtBackingEngine side returns Karaf principals
 * (UserPrincipal, GroupPrincipal, RolePrincipal), and the IdentityManager side turns the same feed
 * data into User, Role and Right objects.
 */
public class InubitBackingEngine implements ExtBackingEngine, IdentityManager {

    private static final Logger LOGGER = LogManager.getLogger(InubitBackingEngine.class);

    /**
     * The options map is only logged and never stored, so nothing here depends on it; the endpoint
     * always comes from the configuration looked up on each request.
     */
    public InubitBackingEngine(Map<String, ?> options) {
        LOGGER.info("InubitBackingEngine options={}", options);
    }

    /**
     * Looks up the bundle that loaded this class and asks CoreModule for the current configuration
     * through that bundle's context on every call, so a changed configuration applies to the next
     * request without rebuilding the engine. The class must be loaded by an OSGi bundle, because
     * FrameworkUtil.getBundle returns null otherwise.
     */
    private URI getIdentityProviderEndpoint() throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, URISyntaxException {

        LOGGER.debug("getIdentityProviderEndpoint");

        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        BundleContext bundleContext = bundle.getBundleContext();

        IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);

        return getIdentityProviderEndpoint(idpConfiguration);

    }

    private URI getIdentityProviderEndpoint(IdentityProviderConfiguration idpConfiguration) throws URISyntaxException {

        LOGGER.debug("getIdentityProviderEndpoint idpConfiguration=...");

        String idpUrl = idpConfiguration.getInubitUrl();
        String idpType = idpConfiguration.getIdentityProviderName();

        return new URI(idpUrl + "?provider=" + idpType);

    }

    /**
     * Nothing is held open between requests, because each method closes its own client, so destroy
     * only logs.
     */
    @Override
    public void destroy() {

        LOGGER.debug("destroy");

    }

    /**
     * The single-argument overloads pass a null session to their session-taking counterparts, and
     * those never read the session, so both variants behave the same.
     */
    @Override
    public User getUser(String userId) throws IdentityManagerException {

        return getUser(null, userId);

    }

    /**
     * Sends one "getuser" request and converts the result. This returns null when the feed does
     * not hold exactly one entry.
     */
    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {

        LOGGER.debug("getUser userId={}", userId);

        return convertToUser(fetchInubitFeedUser(userId));

    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {

        return getUsers(null);

    }

    /**
     * Sends one "getusers" request; an entry that has no user element becomes a null element in
     * the returned list, because convertToUser maps null to null.
     */
    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {

        LOGGER.debug("getUsers");

        return fetchInubitFeedUsers().stream()
                .map(inubitFeedUser -> convertToUser(inubitFeedUser))
                .collect(Collectors.toList());

    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {

        return getOrganisations(null);

    }

    /**
     * No organisation action is sent to the endpoint here; the whole result comes from
     * BackingEngineDataConverter, which is handed this engine.
     */
    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {

        LOGGER.debug("getOrganisations");

        return BackingEngineDataConverter.getOrganisations(this);

    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {

        return getRoles(null);

    }

    /**
     * Uses the private no-argument listRoles, which sends "getroles", and lets the converter turn
     * the RolePrincipals into Role objects.
     */
    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {

        LOGGER.debug("getRoles");

        return BackingEngineDataConverter.asRoles(listRoles());

    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {

        return getRights(null);

    }

    /**
     * Sends "getrights" once, maps each RightPrincipal through RightFactory and collects the
     * results into a set.
     */
    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {

        LOGGER.debug("getRights");

        return listRights().stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());

    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {

        return getUserOrganisations(null, userId);

    }

    /**
     * The user's organisations come from BackingEngineDataConverter, which is given this engine,
     * the user id and a false flag; no request is built in this method.
     */
    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {

        LOGGER.debug("getUserOrganisations");

        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);

    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {

        return getUserRoles(null, userId);

    }

    /**
     * Like getUserOrganisations, this hands the work to BackingEngineDataConverter with this
     * engine, the user id and a false flag.
     */
    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {

        LOGGER.debug("getUserRoles");

        return BackingEngineDataConverter.getUserRoles(this, userId, false);

    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {

        return getUserRights(null, userId);

    }

    /**
     * Wraps the id in a UserPrincipal so listRights(Principal) takes its per-user branch; for user
     * "alice" the request ends in "&action=getuserrights&user=alice".
     */
    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {

        LOGGER.debug("getUserRights");

        return listRights(new UserPrincipal(userId)).stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());

    }

    @Override
    public void addUser(String username, String password) {

        // The password is logged as a fixed "..." so its value never reaches the log.
        LOGGER.info("addUser username={}, password=...", username);

        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");

    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");

    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {

        LOGGER.debug("addUser");

        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");

    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");

    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");

    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");

    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");

    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");

    }

    @Override
    public void deleteUser(String username) {

        LOGGER.info("deleteUser username={}", username);

        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");

    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {

        LOGGER.info("deleteUser username={}", userId);

        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");

    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");

    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");

    }

    /**
     * Sends "getusers" and keeps only each entry's name. Every entry must carry a user element,
     * because its name is read without a null check.
     */
    @Override
    public List<UserPrincipal> listUsers() {

        LOGGER.info("listUsers");

        return fetchInubitFeedUsers().stream()
                .map(inubitFeedUser -> new UserPrincipal(inubitFeedUser.name))
                .collect(Collectors.toList());

    }

    /**
     * A null feed user maps to null so callers can pass a missing lookup straight through. The
     * feed name is passed as both the first and second factory argument. Null or empty first name,
     * last name and email become "", so the factory never receives null for them.
     */
    private User convertToUser(InubitFeed.User inubitFeedUser) {

        if (inubitFeedUser == null) {
            return null;
        }

        return UserFactory.getUser(
                inubitFeedUser.name,
                inubitFeedUser.name,
                StringUtil.isNullOrEmpty(inubitFeedUser.firstName) ? "" : inubitFeedUser.firstName,
                StringUtil.isNullOrEmpty(inubitFeedUser.lastName) ? "" : inubitFeedUser.lastName,
                StringUtil.isNullOrEmpty(inubitFeedUser.email) ? "" : inubitFeedUser.email
        );

    }



    /**
     * Sends "...&action=getuser&user=<username>" and expects an XML feed. The client is closed in
     * finally even when the request or parsing throws. Only the listed checked exceptions are
     * wrapped; runtime errors from the HTTP layer pass through unchanged.
     */
    private InubitFeed.User fetchInubitFeedUser(String username) {

        LOGGER.info("fetchInubitFeedUser username={}", username);

        InubitFeed.User result = null;

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getuser")
                    .queryParam("user", username);

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            // A feed with exactly one entry counts as a match; zero entries (unknown user) or two
            // or more entries (ambiguous) both leave the result null.
            if (feed != null && feed.entries != null && feed.entries.size() == 1) {
                result = feed.entries.get(0).user;
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return result;

    }

    /**
     * Returns an empty list, never null, when the feed or its entry list is missing, and keeps the
     * feed's entry order.
     */
    private List<InubitFeed.User> fetchInubitFeedUsers() {

        LOGGER.info("fetchInubitFeedUsers");

        ArrayList<InubitFeed.User> result = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getusers");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    result.add(entry.user);
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return result;

    }

    /**
     * Returns null whenever fetchInubitFeedUser finds no single match, for example when the feed
     * returns two entries for the name.
     */
    @Override
    public UserPrincipal lookupUser(String username) {

        LOGGER.info("lookupUser username={}", username);

        InubitFeed.User inubitFeedUser = fetchInubitFeedUser(username);

        return inubitFeedUser == null ? null : new UserPrincipal(inubitFeedUser.name);

    }

    public void createGroup(String group) {

        LOGGER.info("createGroup group={}", group);

        throw new UnsupportedOperationException("Creating groups is not supported by this identity provider.");

    }

    @Override
    public void addGroup(String username, String group) {

        LOGGER.info("addGroup username={}, group={}", username, group);

        throw new UnsupportedOperationException("Adding users to groups is not supported by this identity provider.");

    }

    @Override
    public void deleteGroup(String username, String group) {

        LOGGER.info("deleteGroup username={}, group={}", username, group);

        throw new UnsupportedOperationException("Deleting users from groups is not supported by this identity provider.");

    }

    /**
     * Sends "getgroups" and keys the map by group name; the map values carry no data and are
     * always the empty string. Each entry must carry a group element, because its name is read
     * without a null check.
     */
    @Override
    public Map<GroupPrincipal, String> listGroups() {

        LOGGER.info("listGroups");

        Map<GroupPrincipal, String> result = new HashMap<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getgroups");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    result.put(new GroupPrincipal(group.name), "");
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return result;

    }

    /**
     * Sends "getusergroups" with the principal's name, so user must not be null. Groups come back
     * in feed order, and an empty list is returned when the feed has no entries.
     */
    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal user) {

        LOGGER.info("listGroups user={}", user);

        ArrayList<GroupPrincipal> groups = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getusergroups")
                    .queryParam("user", user.getName());

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    groups.add(new GroupPrincipal(group.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return groups;

    }

    @Override
    public void addRole(String username, String role) {

        LOGGER.info("addRole username={}, role={}", username, role);

        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");

    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {

        LOGGER.info("addRole username={}, role={}", userId, roleName);

        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");

    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");

    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");

    }

    @Override
    public void deleteRole(String username, String role) {

        LOGGER.info("deleteRole username={}, role={}", username, role);

        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");

    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {

        LOGGER.info("deleteRole username={}, role={}", userId, roleName);

        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");

    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {

        LOGGER.debug("deleteOrganisationRole");

        throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");

    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {

        LOGGER.debug("deleteOrganisationRole");

        throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");

    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {

        LOGGER.debug("deleteRight");

        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");

    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {

        LOGGER.debug("deleteRight");

        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");

    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {

        LOGGER.debug("updateUser");

        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");

    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {

        LOGGER.debug("updateUser");

        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");

    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {

        LOGGER.debug("updateUserPassword");

        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");

    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.debug("updateUserPassword");

        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");

    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {

        LOGGER.debug("checkUserPassword");

        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");

    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.debug("checkUserPassword");

        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");

    }

    /**
     * The principal's type chooses the request. A UserPrincipal gets "getuserroles" for that user,
     * a GroupPrincipal gets an empty list without any request, and anything else, including null
     * (instanceof is false for null), gets "getroles", which lists all roles.
     */
    @Override
    public List<RolePrincipal> listRoles(Principal principal) {

        LOGGER.info("listRoles principal{}=", principal);

        ArrayList<RolePrincipal> roles = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder;

            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserroles")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof org.apache.karaf.jaas.boot.principal.GroupPrincipal) {
                // The early return happens inside the try block, so the finally block still closes
                // the client created above.
                return roles;
            } else {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getroles");
            }

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            // Each entry must carry a role element, because role.name is read without a null
            // check; a missing feed or entry list gives an empty list.
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return roles;

    }

    @Override
    public void addGroupRole(String group, String role) {

        LOGGER.info("addGroupRole group={}, role={}", group, role);

        throw new UnsupportedOperationException("Adding roles to groups is not supported by this identity provider.");

    }

    @Override
    public void deleteGroupRole(String group, String role) {

        LOGGER.info("deleteGroupRole group={}, role={}", group, role);

        throw new UnsupportedOperationException("Deleting roles from groups is not supported by this identity provider.");

    }

    /**
     * Follows the same three branches as listRoles(Principal): a user principal gets
     * "getuserrights", a group principal gets an empty list without a request, and any other
     * value, null included, gets "getrights".
     */
    private List<RightPrincipal> listRights(Principal principal) {

        LOGGER.debug("listRights principal={}", principal);

        ArrayList<RightPrincipal> rights = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder;

            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserrights")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof GroupPrincipal) {
                // This return also passes through finally, which closes the client opened before
                // the branch.
                return rights;
            } else {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getrights");
            }

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return rights;

    }

    /**
     * Sends the same "getrights" request as listRights(null) and builds the same list of
     * RightPrincipals, one per feed entry in feed order.
     */
    private List<RightPrincipal> listRights() {

        LOGGER.debug("listRights");

        ArrayList<RightPrincipal> rights = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getrights");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return rights;

    }

    /**
     * Sends the same "getroles" request as listRoles(null); getRoles uses it to list every role.
     */
    private List<RolePrincipal> listRoles() {

        LOGGER.debug("listRoles");

        ArrayList<RolePrincipal> roles = new ArrayList<>();

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getroles");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return roles;

    }

    /**
     * True only when getSession builds a session. Non-200 responses, mismatched ids and any error
     * that getSession catches all give false, while configuration errors still propagate as
     * RuntimeException.
     */
    @Override
    public boolean checkSession(Object sessionId) {

        LOGGER.debug("checkSession");

        return getSession(sessionId) != null;

    }

    /**
     * Sends "...&action=getSession&sessionId=<id>&interfaceVersion=2.0.0" and, unlike the feed
     * requests, asks for JSON. A null sessionId throws NullPointerException at toString, which the
     * generic catch below logs before returning null.
     */
    @Override
    public UserSession getSession(Object sessionId) {

        LOGGER.debug("getSession");

        Client client = null;
        UserSession userSession = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getSession")
                    .queryParam("sessionId", sessionId.toString())
                    .queryParam("interfaceVersion", "2.0.0");

            // Registering the Jackson provider on this client lets readEntity turn the JSON body
            // into a LoginResponse; the XML feed requests do not need it.
            client.register(JacksonJsonProvider.class);

            Response response = client.target(targetUriBuilder)
                    .request("application/json")
                    .get();

            LOGGER.debug("status: " + response.getStatus() + " - " + response.getStatusInfo().getReasonPhrase());

            // Only status 200 is accepted; any other code, including other 2xx codes, leaves
            // userSession null.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                LoginResponse loginResponse = response.readEntity(LoginResponse.class);

                // The returned id is compared with equals against the original sessionId object,
                // not its string form, so the result depends on both having matching types as well
                // as values.
                if (loginResponse.getSessionId().equals(sessionId)) {
                    LOGGER.debug("Session OK");
                    userSession = new InubitUserSession(loginResponse);
                }
            }

        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            // Configuration and URI errors are rethrown so a broken setup is not mistaken for an
            // invalid session; this clause comes before catch (Exception) so that these types are
            // not swallowed there.
            throw new RuntimeException(e);
        } catch (Exception e ) {
            // Every other failure, such as an unreachable host or an unreadable body, is logged at
            // info level and leaves the result null, so the session counts as invalid.
            LOGGER.info("Got exception. Don't worry - " + e.getLocalizedMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return userSession;

    }

    /**
     * Tests the configuration passed in rather than the current one, by sending "getusers" to the
     * endpoint built from it; the response body is never read, only its status.
     */
    public void performConnectionTest(IdentityProviderConfiguration idpConfiguration) throws ConnectionTestException {

        LOGGER.debug("performConnectionTest idpConfiguration=...");

        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            URI idpEndpoint = getIdentityProviderEndpoint(idpConfiguration);

            UriBuilder targetUriBuilder = UriBuilder.fromUri(idpEndpoint)
                    .queryParam("action", "getusers");

            Response response = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get();

            Response.StatusType statusType = response.getStatusInfo();

            // Any 2xx status passes; for example 204 is in the SUCCESSFUL family and succeeds,
            // while 404 falls in CLIENT_ERROR and fails.
            if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
                // The message holds ${statusCode} and ${statusReason} placeholders whose values
                // are supplied in the map, for example 404 and the reason phrase returned by the
                // server.
                throw new ConnectionTestException("Connection test failed with HTTP status code '${statusCode}': ${statusReason}", MapUtil.mapOf("statusCode", statusType.getStatusCode(), "statusReason", statusType.getReasonPhrase()));
            }

        } catch (ConnectionTestException ex) {
            // Rethrown unchanged so that the status failure above is not wrapped a second time by
            // the generic catch that follows.
            throw ex;
        } catch (Exception ex) {
            // Every other failure, including URISyntaxException from a malformed configured URL
            // and client setup errors, reaches the caller as a ConnectionTestException that wraps
            // the cause.
            throw new ConnectionTestException(ex);
        } finally {
            if (client != null) {
                client.close();
            }
        }

    }

}
