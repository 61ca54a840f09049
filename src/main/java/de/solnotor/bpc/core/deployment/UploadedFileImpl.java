/*
 * Wraps one uploaded multipart part so its content can be read again later. Built from a CXF
 * Attachment, it takes the form-field name, a sanitized file name and the media type from the
 * part's headers, then copies the body into a temporary file. Readers get the data through
 * getInputStream, which opens a new stream on that file each time, until cleanUp deletes it. The
 * copy constructor reuses the other object's temporary File, so both objects point at the same
 * file on disk.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.deployment.UploadedFile;
import de.solnotor.bpc.util.FilenameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

public class UploadedFileImpl implements UploadedFile {

    protected final String attachmentName;

    protected final String fileName;

    protected final MediaType contentType;

    /**
     * Not final because cleanUp sets it to null after deleting the file.
     */
    protected File temporaryContentFile;

    /**
     * Shared by all instances; each temp file name gets the next value, so files from different
     * uploads are easy to tell apart.
     */
    private static long uploadCounter = 0L;

    /**
     * Does not copy the file: cleanUp on either object deletes the file the other one still refers
     * to.
     */
    public UploadedFileImpl(final UploadedFile otherUploadedFile) {
        this.attachmentName = otherUploadedFile.getAttachmentName();
        this.fileName = otherUploadedFile.getFileName();
        this.contentType = otherUploadedFile.getContentType();
        this.temporaryContentFile = otherUploadedFile.getTemporaryContentFile();
    }

    public UploadedFileImpl(final org.apache.cxf.jaxrs.ext.multipart.Attachment attachment) throws IOException {
        this.attachmentName = extractAttachmentNameFromAttachment(attachment);
        this.fileName = extractFilenameFromAttachment(attachment);
        this.contentType = extractContentTypeFromAttachment(attachment);
        this.temporaryContentFile = writeContentFromAttachmentToTemporaryFile(attachment);
    }

    private String extractAttachmentNameFromAttachment(org.apache.cxf.jaxrs.ext.multipart.Attachment attachment) {
        if (attachment == null) {
            return null;
        }

        // Reads the "name" parameter of the Content-Disposition header, which is the form-field
        // name and not the file name.
        return attachment.getContentDisposition().getParameter("name");
    }

    private String extractFilenameFromAttachment(org.apache.cxf.jaxrs.ext.multipart.Attachment attachment) {
        if (attachment == null) {
            return null;
        }

        return FilenameUtil.sanitizeFilename(attachment.getContentDisposition().getParameter("filename"));
    }

    private MediaType extractContentTypeFromAttachment(org.apache.cxf.jaxrs.ext.multipart.Attachment attachment) {
        if (attachment == null) {
            return null;
        }

        return attachment.getContentType();
    }

    private File writeContentFromAttachmentToTemporaryFile(org.apache.cxf.jaxrs.ext.multipart.Attachment attachment) throws IOException {
        // The counter is incremented before use, so the first upload's prefix is
        // "uploaded-bpc-file-1-" followed by the current millis. createTempFile adds its own
        // unique part and the ".tmp" suffix.
        final File tmpFile = File.createTempFile("uploaded-bpc-file-" + ++uploadCounter + "-" + System.currentTimeMillis(), ".tmp");
        // Fallback deletion when the JVM exits normally, in case cleanUp is never called.
        tmpFile.deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile already created the empty file;
        // without it Files.copy would throw FileAlreadyExistsException.
        Files.copy(attachment.getDataHandler().getInputStream(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return tmpFile;
    }

    @Override
    public String getAttachmentName() {
        return this.attachmentName;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public String getFileExtension() {
        return FilenameUtil.extractFileExtension(this.fileName);
    }

    @Override
    public MediaType getContentType() {
        return this.contentType;
    }

    @Override
    public File getTemporaryContentFile() {
        return this.temporaryContentFile;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // The caller must close each stream, and must call this before cleanUp.
        return new FileInputStream(this.temporaryContentFile);
    }

    @Override
    public void cleanUp() {
        // cleanup UploadedFile - delete temporary content file
        if (this.temporaryContentFile != null) {
            // The null check above makes repeated cleanUp calls harmless.
            this.temporaryContentFile.delete();
            this.temporaryContentFile = null;
        }
    }

    @Override
    public String toString() {
        return "UploadedFileImpl{" +
                "attachmentName='" + attachmentName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", contentType=" + contentType +
                ", temporaryContentFile=" + temporaryContentFile +
                '}';
    }
}
