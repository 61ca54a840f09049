/*
 * Turns a readRestriction or writeRestriction sub-map into a StoreItemRestriction. It reads user
 * as a string and organisations, roles and rights as sets, each with a null default when the key
 * is absent.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.StoreItemRestriction;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

public class StoreItemRestrictionFactory {

    static final class Field {
        static final String User = "user";
        static final String Organisations = "organisations";
        static final String Roles = "roles";
        static final String Rights = "rights";
    }

    /**
     * data is null when the source map had no such restriction key, because StoreItemFactory asks
     * MapUtil for a null default.
     */
    public static StoreItemRestriction create(Map data) {
        return StoreItemRestriction.withUser(MapUtil.getValueAsString(data, Field.User, null))
                .withOrganisations(MapUtil.getValueAsSet(data, Field.Organisations, null))
                .withRoles(MapUtil.getValueAsSet(data, Field.Roles, null))
                .withRights(MapUtil.getValueAsSet(data, Field.Rights, null))
                .build();
    }

}
