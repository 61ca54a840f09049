/*
 * Runs JaasProvider against an embedded OSGi framework that offers a
 * PropertiesBackingEngineFactory. A JAAS Configuration maps the test realm to
 * PropertiesLoginModule over a temporary users file. Each test gets a fresh framework, file and
 * configuration. Teardown restores the previous Configuration, because
 * Configuration.setConfiguration is JVM-wide and would otherwise affect other tests. The tests
 * then call IdentityManager methods and read back users, roles, organisations and rights.
 */
package de.solnotor.bpc.core.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesLoginModule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JaasProvider as IdentityManager over the Karaf properties realm (users, roles and groups =
 * organisations in a users.properties file, reached through the BackingEngineFactory service of
 * the realm's login module). No endpoint of the program calls the IdentityManager of the identity
 * provider (the status only names its class), so this is its proof. Rights are not in the file:
 * without a fallback handler they are refused, with one they are kept by it.
 */
class JaasProviderIdentityManagerTest {

    /**
     * The custom Configuration answers only for this name.
     */
    private static final String REALM = "bpc-test-properties";

    private EmbeddedFramework framework;
    private Path users;
    private Configuration previousConfiguration;
    private JaasProvider provider;

    @BeforeEach
    void start() throws Exception {
        framework = new EmbeddedFramework();
        // Registered before the provider is built, since the provider reaches the users file
        // through this service.
        framework.getBundleContext().registerService(BackingEngineFactory.class, new PropertiesBackingEngineFactory(), null);
        users = Files.createTempFile("users", ".properties");
        // One user with a password, the role reader and membership in group acme. The second line
        // gives the group acme the role acme-member. The colon in that key is escaped because
        // java.util.Properties would otherwise treat it as the key separator.
        Files.writeString(users, "anna = Anna1,reader,_g_:acme\n_g_\\:acme = group,acme-member\n");
        // The login module class plus the path of the temporary file; the backing engine uses
        // these to find and write the file.
        Map<String, Object> options = Map.of("org.apache.karaf.jaas.module", PropertiesLoginModule.class.getName(), "users", users.toString());
        // Saved so that stop can put the JVM-wide configuration back.
        previousConfiguration = Configuration.getConfiguration();
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // Any other realm name gets null, meaning no entries.
                return REALM.equals(name) ? new AppConfigurationEntry[] {new AppConfigurationEntry(PropertiesLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)} : null;
            }
        });
        // Built last, once the backing engine service and the configuration are in place.
        provider = new JaasProvider(framework.getBundleContext(), REALM, 480, null);
    }

    @AfterEach
    void stop() throws Exception {
        Configuration.setConfiguration(previousConfiguration);
        framework.close();
        Files.deleteIfExists(users);
    }

    /**
     * Collects into a TreeSet. Set equality compares contents only, so the result compares equal
     * to Set.of regardless of order.
     */
    private static Set<String> names(Collection<?> items, Function<Object, String> name) {
        return items.stream().map(name).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void usersRolesAndOrganisationsOfThePropertiesRealm() throws Exception {
        IdentityManager identityManager = provider;
        // Adds a user, a direct role, membership in acme, and a role for the organisation acme
        // itself.
        identityManager.addUser("bert", "Bert1");
        identityManager.addRole("bert", "writer");
        identityManager.addOrganisation("bert", "acme");
        identityManager.addOrganisationRole("acme", "auditor");

        assertEquals(Set.of("anna", "bert"), names(identityManager.getUsers(), u -> ((User) u).getId()));
        // with the roles of the user's organisations, as at sign-in
        assertEquals(Set.of("writer", "acme-member", "auditor"), names(identityManager.getUserRoles("bert"), r -> ((Role) r).getName()));
        assertEquals(Set.of("acme"), names(identityManager.getUserOrganisations("bert"), o -> ((Organisation) o).getName()));
        // containsAll allows further entries. Both the file's roles and the added ones must be
        // listed.
        assertTrue(names(identityManager.getRoles(), r -> ((Role) r).getName()).containsAll(List.of("reader", "writer", "acme-member", "auditor")));
        assertTrue(identityManager.checkUserPassword("bert", "Bert1"));
        assertFalse(identityManager.checkUserPassword("bert", "wrong"));
        // An unknown user raises IdentityManagerException instead of yielding an empty list.
        assertThrows(IdentityManagerException.class, () -> identityManager.getUserRoles("nobody"));

        identityManager.deleteRole("bert", "writer");
        identityManager.deleteUser("anna");
        // Removing the direct role leaves the two roles that come through organisation acme.
        assertEquals(Set.of("acme-member", "auditor"), names(identityManager.getUserRoles("bert"), r -> ((Role) r).getName()));
        assertEquals(Set.of("bert"), names(identityManager.getUsers(), u -> ((User) u).getId()));
        // The changes reach the properties file itself, not only memory.
        assertTrue(Files.readString(users).contains("bert"), "written to the realm's file");
    }

    @Test
    void rightsNeedTheFallbackHandler() throws Exception {
        // Without a fallback handler, rights are refused outright.
        assertThrows(IdentityManagerUnsupportedOperationException.class, () -> provider.addRight("anna", "report"));

        // The handler is built on an empty module config. After that, the added right is readable
        // both per user and in the list of all rights.
        provider.setUnsupportedIdentityProviderOperationsFallbackHandler(new UnsupportedIdentityProviderOperationsFallbackHandler(new SimpleModuleConfig(new HashMap<>())));
        provider.addRight("anna", "report");
        assertEquals(Set.of("report"), names(provider.getUserRights("anna"), r -> ((Right) r).getName()));
        assertEquals(Set.of("report"), names(provider.getRights(), r -> ((Right) r).getName()));
    }
}
