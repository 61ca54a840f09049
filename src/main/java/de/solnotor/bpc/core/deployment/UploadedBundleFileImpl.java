/*
 * Wraps an uploaded file, built from a CXF multipart attachment or from another UploadedFile, and
 * adds lookup of its OSGi Bundle-SymbolicName. The name is read once from the jar manifest of the
 * content stream and then cached in symbolicName, while symbolicNameAlreadyEvaluated records that
 * the lookup ran.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.deployment.UploadedBundleFile;
import de.solnotor.bpc.api.deployment.UploadedFile;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.BundleException;

public class UploadedBundleFileImpl extends UploadedFileImpl implements UploadedBundleFile {

    private String symbolicName;
    /**
     * Needed beside symbolicName because null is a valid cached result for a jar without the
     * header.
     */
    private boolean symbolicNameAlreadyEvaluated = false;


    public UploadedBundleFileImpl(Attachment attachment) throws IOException {
        super(attachment);
    }

    public UploadedBundleFileImpl(UploadedFile uploadedFile) {
        super(uploadedFile);
    }

    @Override
    public String getSymbolicName() throws IOException, BundleException {
        // The flag is set before reading, so getInputStream is called for this lookup at most once
        // per object.
        if (!symbolicNameAlreadyEvaluated) {
            symbolicNameAlreadyEvaluated = true;
            symbolicName = getSymbolicNameOfBundle(getInputStream());
        }

        return symbolicName;
    }

    /**
     * Reads the manifest from the jar stream and closes the stream through try-with-resources.
     * JarInputStream finds the manifest only among the first entries, so a jar with a late
     * manifest is rejected here. A missing or empty header gives null; otherwise the part before
     * the first ';' is returned, so 'a.b;version=1' gives 'a.b'.
     */
    private String getSymbolicNameOfBundle(InputStream inputStream) throws IOException, BundleException {
        try (
                JarInputStream jar = new JarInputStream(inputStream)
        ) {
            Manifest m = jar.getManifest();

            if (m == null) {
                throw new BundleException("The uploaded bundle file " + getFileName() + " does not have a META-INF/MANIFEST.MF!");
            }

            String bundleSymbolicName = m.getMainAttributes().getValue("Bundle-SymbolicName");

            if (StringUtil.isNullOrEmpty(bundleSymbolicName)) {
                return null;
            }

            // Bundle-SymbolicName can have parameters like
            // Bundle-SymbolicName:  bpc-module-routingdemo;singleton:="true"
            List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
            String bundleSymbolicNameWithoutParameters = exploded.get(0);

            return bundleSymbolicNameWithoutParameters;
        }
    }

    @Override
    public String toString() {
        return "UploadedBundleFileImpl{" +
                "symbolicNameAlreadyEvaluated=" + symbolicNameAlreadyEvaluated +
                ", attachmentName='" + attachmentName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", contentType=" + contentType +
                ", symbolicName='" + symbolicName + '\'' +
                ", temporaryContentFile=" + temporaryContentFile +
                '}';
    }
}
