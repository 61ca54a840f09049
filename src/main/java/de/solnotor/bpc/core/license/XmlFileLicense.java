/*
 * Ties a licence to its file path. The path is only stored and reported; nothing here opens the
 * file. The licence service builds one for the first licence file it finds and asks isVerified
 * before taking it. Every licence getter returns the same values as NoLicense.
 */
package de.solnotor.bpc.core.license;

import java.nio.file.Path;
import java.time.Period;
import java.util.Date;
import java.util.Map;

/**
 * A licence file ("license.xml.bpc" or "license.xml.solnotor"). A licence file counts only once
 * its signature is verified; nothing here knows how these files are signed, so no file can be
 * verified: such a licence is not valid and behaves like an expired one without users and
 * modules. The LicenseService does not use it (see {@link #isVerified()}).
 */
public class XmlFileLicense implements License {

    public static final String LICENSE_FILENAME_BPC = "license.xml.bpc";
    public static final String LICENSE_FILENAME_SOLNOTOR = "license.xml.solnotor";

    /**
     * Used only by getFile and toString.
     */
    private final Path file;

    public XmlFileLicense(Path file) {
        this.file = file;
    }

    /**
     * @return whether the file name is one of the names of licence files (case is ignored)
     */
    public static boolean isWellKnownLicenseFilename(String fileName) {
        // equalsIgnoreCase returns false for null, so a null name never matches. For example,
        // "LICENSE.XML.BPC" matches the first name.
        return LICENSE_FILENAME_BPC.equalsIgnoreCase(fileName) || LICENSE_FILENAME_SOLNOTOR.equalsIgnoreCase(fileName);
    }

    public Path getFile() {
        return file;
    }

    /**
     * @return false: the way licence files are signed is not known, so none is verified
     */
    public boolean isVerified() {
        return false;
    }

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
        return Map.of();
    }

    @Override
    public String toString() {
        // verified=false is written as fixed text, in line with isVerified.
        return "XmlFileLicense{file=" + file + ", verified=false}";
    }

}
