/*
 * A null object for "no licence": every getter returns the value for no licence, so code holding a
 * License never needs a null check. The service also uses its type to tell whether a real licence
 * is set.
 */
package de.solnotor.bpc.core.license;

import java.time.Period;
import java.util.Date;
import java.util.Map;

/**
 * The licence held while there is no valid licence: expired, no concurrent user (only a
 * "bpcadmin" may log in, see the login) and no licensed module.
 */
public final class NoLicense implements License {

    @Override
    public boolean isExpired() {
        return true;
    }

    @Override
    public Date getExpirationDate() {
        return null;
    }

    @Override
    public long getExpiresInDays() {
        return 0;
    }

    @Override
    public Period getExpiresInPeriod() {
        return null;
    }

    @Override
    public int getConcurrentUserLimit() {
        return 0;
    }

    @Override
    public Map<String, Object> getLicensedModules() {
        // Map.of gives an immutable empty map. getLicenseDetails copies it before handing it out.
        return Map.of();
    }

    @Override
    public String toString() {
        return "NoLicense";
    }

}
