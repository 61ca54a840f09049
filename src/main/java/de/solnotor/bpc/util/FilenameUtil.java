/*
 * Static helpers that reduce a client-supplied path to a bare file name and read its extension.
 * Both treat '/' and '\' as separators, so Unix and Windows style paths are handled alike.
 */
package de.solnotor.bpc.util;

/**
 * Static helpers for file names.
 */
public class FilenameUtil {

    private FilenameUtil() {
    }

    /**
     * Makes a client-supplied file name safe: only the last path segment is kept and characters
     * other than letters, digits, '.', '-' and '_' become '_'. Null stays null.
     */
    public static String sanitizeFilename(String filename) {
        if (filename == null) {
            return null;
        }
        // lastIndexOf gives -1 when neither separator occurs, so the +1 keeps the whole string;
        // for "C:\tmp/a b.txt" the cut starts after the '/' and keeps "a b.txt".
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty result (e.g. from "dir/") or one made only of dots such as "." or ".." becomes
        // a single underscore, since those would name no file or the current or parent directory.
        if (name.isEmpty() || name.matches("\\.+")) {
            return "_";
        }
        return name;
    }

    /**
     * The text after the last '.' of the name ("a.tar.gz" gives "gz"); empty when there is none.
     */
    public static String extractFileExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dotIndex = filename.lastIndexOf('.');
        int separatorIndex = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        // A dot before the last separator belongs to a directory, so "dir.v2/readme" gives an
        // empty extension; a trailing dot as in "a." also gives "".
        return (dotIndex > separatorIndex) ? filename.substring(dotIndex + 1) : "";
    }

}
