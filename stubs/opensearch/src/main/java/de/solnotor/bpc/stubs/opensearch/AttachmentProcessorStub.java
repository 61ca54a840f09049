/*
 * Registers an "attachment" ingest processor whose factory reads the pipeline options and whose
 * processor rewrites each document.
 */
package de.solnotor.bpc.stubs.opensearch;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensearch.ingest.AbstractProcessor;
import org.opensearch.ingest.ConfigurationUtils;
import org.opensearch.ingest.IngestDocument;
import org.opensearch.ingest.Processor;
import org.opensearch.plugins.IngestPlugin;
import org.opensearch.plugins.Plugin;

/**
 * Stands in for the ingest-attachment plugin, which the server's distribution brings and the
 * embedded server has not: an "attachment" processor with the options field, target_field (default
 * "attachment") and ignore_missing. It decodes the Base64 field and puts content_length,
 * content_type and, for UTF-8 text, content into the target field; it does not parse document
 * formats as the real plugin (Apache Tika) does.
 */
public class AttachmentProcessorStub extends Plugin implements IngestPlugin {

    public static final String TYPE = "attachment";

    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        // Options the real plugin accepts, such as indexed_chars or properties, are not read here,
        // so the ingest framework rejects them as unsupported parameters.
        return Map.of(TYPE, (factories, tag, description, config) -> new AttachmentProcessor(tag, description,
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "field"),
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "attachment"),
                ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "ignore_missing", false)));
    }

    static final class AttachmentProcessor extends AbstractProcessor {

        private final String field;
        private final String targetField;
        private final boolean ignoreMissing;

        AttachmentProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing) {
            super(tag, description);
            this.field = field;
            this.targetField = targetField;
            this.ignoreMissing = ignoreMissing;
        }

        @Override
        public IngestDocument execute(IngestDocument document) {
            String base64 = document.getFieldValue(field, String.class, ignoreMissing);
            if (base64 == null) {
                return document;
            }
            byte[] bytes = Base64.getDecoder().decode(base64);
            Map<String, Object> attachment = new LinkedHashMap<>();
            try {
                // The text is never cut short, unlike the real plugin's indexed_chars limit.
                attachment.put("content", StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().trim());
                attachment.put("content_type", "text/plain; charset=UTF-8");
            } catch (CharacterCodingException binary) {
                attachment.put("content_type", "application/octet-stream");
            }
            attachment.put("content_length", bytes.length);
            document.setFieldValue(targetField, attachment);
            return document;
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
