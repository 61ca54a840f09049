/*
 * Describes an uploaded file: its names and extension, its media type, a temporary content file, a
 * stream over the content, and cleanUp.
 */
package de.solnotor.bpc.api.deployment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

public interface UploadedFile {

	String getAttachmentName();

	String getFileName();

	String getFileExtension();

	MediaType getContentType();

	File getTemporaryContentFile();

	InputStream getInputStream() throws FileNotFoundException;

	void cleanUp();

}
