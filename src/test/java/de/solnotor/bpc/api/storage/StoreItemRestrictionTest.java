/*
 * Exercises the StoreItemRestriction builder, its isValid check and hasAccess. It then tests
 * StoreItem's read, write and delete checks, which are built on a read restriction and a write
 * restriction. Sessions are real APIKeySession objects made from an API key map. This way login,
 * roles, rights and organisations reach the checks as they do at runtime.
 */
package de.solnotor.bpc.api.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Who may read, change and delete a store item: a user restriction names one login (case
 * ignored) and drops the sets; otherwise every non-empty set must have a hit; bpcadmin always may.
 */
class StoreItemRestrictionTest {

    /**
     * Only the login and the three lists vary; the key "k" is fixed.
     */
    private static UserSession session(String name, List<String> roles, List<String> rights, List<String> organisations) {
        return new APIKeySession(new APIKey(Map.of("name", name, "apiKey", "k", "roles", roles, "rights", rights,
                "organisations", organisations)));
    }

    @Test
    void aUserRestrictionGrantsThatLoginOnly() {
        // withUser followed by withRoles: the build drops the roles, so getRoles is null. The role
        // "expert" then grants nothing to another login, while the same login in lower case is let
        // in.
        StoreItemRestriction restriction = StoreItemRestriction.withUser("Hans").withRoles("expert").build();
        assertNull(restriction.getRoles());
        assertTrue(restriction.hasAccess(session("hans", List.of(), List.of(), List.of())));
        assertFalse(restriction.hasAccess(session("grete", List.of("expert"), List.of(), List.of())));
    }

    @Test
    void everyGivenSetNeedsOneHit() {
        // The empty rights set is ignored rather than demanding a hit. Roles and organisations
        // each need one hit: the two refused sessions each miss in exactly one of these sets.
        StoreItemRestriction restriction = StoreItemRestriction.withRoles("expert", "advanced")
                .withOrganisations(Set.of("DEFAULT")).withRights(Set.of()).build();
        assertTrue(restriction.hasAccess(session("a", List.of("advanced"), List.of(), List.of("DEFAULT"))));
        assertFalse(restriction.hasAccess(session("b", List.of("advanced"), List.of(), List.of("OTHER"))));
        assertFalse(restriction.hasAccess(session("c", List.of("beginner"), List.of(), List.of("DEFAULT"))));
        assertTrue(StoreItemRestriction.withRights("loadModule_monitor").build()
                .hasAccess(session("d", List.of(), List.of("loadModule_monitor"), List.of())));
    }

    @Test
    void aRestrictionIsValidOnlyWithAUserOrANonEmptySet() {
        // An empty login and a restriction with only empty sets are both invalid. One non-blank
        // user or one non-empty set is enough.
        assertFalse(StoreItemRestriction.withUser("").build().isValid());
        assertFalse(StoreItemRestriction.withRoles(Set.of()).withRights(Set.of()).build().isValid());
        assertTrue(StoreItemRestriction.withUser("hans").build().isValid());
        assertTrue(StoreItemRestriction.withOrganisations("DEFAULT").build().isValid());
    }

    @Test
    void readingFollowsTheReadRestrictionAndChangingTheWriteRestriction() {
        // Reading needs the role "reader" and writing needs the login "owner". Deleting follows
        // the write restriction, as the owner's results show.
        StoreItem item = StoreItem.withId("1").withValue(Map.of())
                .withReadRestriction(StoreItemRestriction.withRoles("reader").build())
                .withWriteRestriction(StoreItemRestriction.withUser("owner").build()).build();
        UserSession reader = session("reader1", List.of("reader"), List.of(), List.of());
        UserSession owner = session("OWNER", List.of(), List.of(), List.of());
        // The role bpcadmin passes both restrictions without matching either.
        UserSession admin = session("someone", List.of("bpcadmin"), List.of(), List.of());

        assertTrue(item.isReadableBy(reader));
        assertFalse(item.isWriteableBy(reader));
        assertFalse(item.isDeletableBy(reader));
        assertFalse(item.isReadableBy(owner));
        assertTrue(item.isWriteableBy(owner));
        assertTrue(item.isDeletableBy(owner));
        assertTrue(item.isReadableBy(admin) && item.isWriteableBy(admin) && item.isDeletableBy(admin));
        // A null session is refused for all three operations.
        assertFalse(item.isReadableBy(null) || item.isWriteableBy(null) || item.isDeletableBy(null));
    }
}
