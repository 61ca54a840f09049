/*
 * Holds the server's current licence in a volatile field, which init and loadLicense replace and
 * every getter reads. readLicense searches the directory named by a system property for the two
 * licence file names in order. NoLicense is returned on every path that finds no verified file.
 * Only loadLicense announces the result, through the event manager that the tracker supplies at
 * that moment; init only logs it.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The LicenseService: at start it looks for a licence file ({@value XmlFileLicense#LICENSE_FILENAME_BPC}
 * or {@value XmlFileLicense#LICENSE_FILENAME_SOLNOTOR}) in Karaf's etc directory (system property
 * {@value #LICENSE_DIRECTORY_PROPERTY}). A licence is only taken when it is verified; without a file,
 * or with one that cannot be verified, it holds {@link NoLicense}. After loading it fires the
 * licence-changed event.
 */
public class LicenseServiceImpl implements LicenseService {

    private static final Logger LOGGER = LogManager.getLogger(LicenseServiceImpl.class);

    /** The system property naming the directory of the licence file. */
    public static final String LICENSE_DIRECTORY_PROPERTY = "karaf.etc";

    public static final String DETAIL_EXPIRED = "expired";
    public static final String DETAIL_EXPIRATION_DATE = "expirationDate";
    public static final String DETAIL_CONCURRENT_USER_LIMIT = "concurrentUserLimit";
    public static final String DETAIL_MODULES = "modules";

    private final BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Volatile, so a licence stored by init or loadLicense is seen by other threads without
     * locking. Starting as NoLicense means the getters never return null, even before init runs.
     */
    private volatile License license = new NoLicense();

    public LicenseServiceImpl(BundleContext bundleContext) {
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    /**
     * Reads the licence at start; the modules read it themselves when they load.
     */
    public void init() {
        this.license = readLicense();
        LOGGER.info("License: {}", this.license);
    }

    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Reads the licence again and announces it.
     */
    @Override
    public synchronized void loadLicense() {
        // The method is synchronized, so two reloads cannot interleave. Otherwise one licence
        // could be announced while another is stored.
        this.license = readLicense();
        LOGGER.info("License: {}", this.license);
        try {
            // A missing event manager is only logged. The newly read licence stays in force even
            // though it was not announced.
            eventManagerTracker.getService().fireEvent(EventRegistration.TOPIC_LICENSE_CHANGED, EventRegistration.PROPERTY_LICENSE, this.license);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Could not announce the license.", ex);
        }
    }

    private License readLicense() {
        String directory = System.getProperty(LICENSE_DIRECTORY_PROPERTY);
        // Without the property there is no directory, so no file lookup is tried at all.
        if (directory == null) {
            LOGGER.warn("No license directory (system property {}), running without license", LICENSE_DIRECTORY_PROPERTY);
            return new NoLicense();
        }
        // LICENSE_FILENAME_BPC is tried before LICENSE_FILENAME_SOLNOTOR. The first existing file
        // ends the search, whether or not it verifies, so the second name is never tried after an
        // unverifiable first file.
        for (String fileName : List.of(XmlFileLicense.LICENSE_FILENAME_BPC, XmlFileLicense.LICENSE_FILENAME_SOLNOTOR)) {
            Path file = Paths.get(directory, fileName);
            if (Files.isRegularFile(file)) {
                XmlFileLicense xmlFileLicense = new XmlFileLicense(file);
                if (xmlFileLicense.isVerified()) {
                    return xmlFileLicense;
                }
                LOGGER.error("The license file {} cannot be verified, running without license", file);
                return new NoLicense();
            }
        }
        LOGGER.warn("No license file in {}, running without license", directory);
        return new NoLicense();
    }

    @Override
    public License getLicense() {
        return license;
    }

    @Override
    public boolean isLicenseSet() {
        // Decided by type alone. readLicense stores a non-NoLicense licence only after it passed
        // verification.
        return !(license instanceof NoLicense);
    }

    @Override
    public int getConcurrentUserLimit() {
        return license.getConcurrentUserLimit();
    }

    @Override
    public Map<String, Object> getLicenseDetails() {
        return getLicenseDetails(license);
    }

    @Override
    public Map<String, Object> getLicenseDetails(License license) {
        // A null argument is treated as no licence, so the returned map still has all of its keys.
        License detailed = (license != null) ? license : new NoLicense();
        Map<String, Object> details = new LinkedHashMap<>();
        details.put(DETAIL_EXPIRED, detailed.isExpired());
        if (detailed.getExpirationDate() != null) {
            // The instant is taken at UTC and only the day is kept. For example, 02:00 in UTC+3 is
            // 23:00 UTC, which gives the previous day.
            details.put(DETAIL_EXPIRATION_DATE, DateTimeFormatter.ISO_LOCAL_DATE.format(detailed.getExpirationDate().toInstant().atZone(ZoneOffset.UTC)));
        }
        details.put(DETAIL_CONCURRENT_USER_LIMIT, detailed.getConcurrentUserLimit());
        // Copied into a new map, so the caller gets a modifiable map, and changes to it do not
        // reach the licence.
        details.put(DETAIL_MODULES, new LinkedHashMap<>(detailed.getLicensedModules()));
        return details;
    }

}
