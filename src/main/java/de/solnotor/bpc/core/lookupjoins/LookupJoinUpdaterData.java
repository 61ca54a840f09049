/*
 * Holds what one lookup join refresh needs: the index to update, its parsed joins, and the key
 * fields whose joined fields are refreshed. All three are stored as given, without copies.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.Set;

/**
 * What one lookup join refresh works on: the target index, its lookup joins and the key fields
 * whose joined fields are refreshed.
 */
public class LookupJoinUpdaterData {

    private final String index;
    private final LookupJoins lookupJoins;
    private final Set<String> keyFields;

    public LookupJoinUpdaterData(String index, LookupJoins lookupJoins, Set<String> keyFields) {
        this.index = index;
        this.lookupJoins = lookupJoins;
        this.keyFields = keyFields;
    }

    public String getIndex() {
        return index;
    }

    public LookupJoins getLookupJoins() {
        return lookupJoins;
    }

    public Set<String> getKeyFields() {
        return keyFields;
    }

    @Override
    public String toString() {
        // The joins themselves are left out of the text, which keeps log lines short.
        return "LookupJoinUpdaterData{index='" + index + "', keyFields=" + keyFields + "}";
    }
}
