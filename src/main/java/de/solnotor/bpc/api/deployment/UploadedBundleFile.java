/*
 * An uploaded file that also reports its bundle symbolic name; reading it can fail with
 * IOException or BundleException.
 */
package de.solnotor.bpc.api.deployment;

import java.io.IOException;

import org.osgi.framework.BundleException;

public interface UploadedBundleFile extends UploadedFile {

	String getSymbolicName() throws IOException, BundleException;

}
