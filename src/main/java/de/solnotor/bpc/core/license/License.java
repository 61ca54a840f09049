/*
 * The read-only view of a licence that the licence service hands out. Each getter answers on its
 * own, and the service turns them into its details map. A null expiration date means the licence
 * has no end.
 */
package de.solnotor.bpc.core.license;

import java.time.Period;
import java.util.Date;
import java.util.Map;

/**
 * A licence of this server: until when it is valid, how many users may be logged in at the same
 * time and which modules it licenses.
 */
public interface License {

    /**
     * NoLicense and XmlFileLicense both always return true here.
     */
    boolean isExpired();

    /**
     * @return the day the licence ends, null when it has none
     */
    Date getExpirationDate();

    /**
     * @return the number of whole days until the licence ends, 0 when it has ended
     */
    long getExpiresInDays();

    /**
     * @return the time until the licence ends, null when it has no end date or has ended
     */
    Period getExpiresInPeriod();

    /**
     * @return how many sessions may be open at the same time
     */
    int getConcurrentUserLimit();

    /**
     * @return the licensed modules by module ID
     */
    Map<String, Object> getLicensedModules();

}
