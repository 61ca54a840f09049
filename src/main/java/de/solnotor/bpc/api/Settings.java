/*
 * A group of settings that can be iterated in order and that handles password masking both ways:
 * masking copies for output, and restoring masked values from the stored settings on input.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.List;

/**
 * An ordered group of settings, e.g. the settings sent with one configuration update.
 */
public interface Settings extends Iterable<Setting> {

    boolean isEmpty();

    Collection<String> getNames();

    /**
     * Replaces, in place, the values of password settings that still carry the password mask with
     * the values of the stored settings of the same name.
     */
    void unmaskPasswords(Settings storedSettings);

    /**
     * Returns copies of the settings with the values of password settings masked; the settings
     * themselves are not changed.
     */
    List<Setting> maskPasswords();

}
