package de.solnotor.bpc.core.license;

import java.util.Map;

/**
 * OSGi service holding the licence of this server ({@link NoLicense} while there is no valid one).
 * A change of the licence is announced by the event
 * de.solnotor.bpc.api.EventRegistration#TOPIC_LICENSE_CHANGED with the new licence in the property
 * "license".
 */
public interface LicenseService {

    /**
     * @return the licence held now, never null
     */
    License getLicense();

    /**
     * @return whether a licence other than {@link NoLicense} is held
     */
    boolean isLicenseSet();

    /**
     * @return how many sessions may be open at the same time (0 without a licence)
     */
    int getConcurrentUserLimit();

    /**
     * @return the details of the licence held now, see {@link #getLicenseDetails(License)}
     */
    Map<String, Object> getLicenseDetails();

    /**
     * The details of a licence as they are kept in the `_core` setting "licencedModules": whether
     * it has expired ("expired"), its end ("expirationDate", ISO-8601 date, only when it has one),
     * its concurrent user limit ("concurrentUserLimit") and its licensed modules by module ID
     * ("modules"). Each key is always given (but "expirationDate"), so that these keys of the
     * setting always come from the licence.
     */
    Map<String, Object> getLicenseDetails(License license);

    /**
     * Reads the licence file again and announces the licence held then.
     */
    void loadLicense();

}
