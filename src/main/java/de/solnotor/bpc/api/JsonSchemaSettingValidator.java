package de.solnotor.bpc.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * BPC Core provides a default implementation of JSON schema validation
 * which can be used by extending this class.
 *
 * <ul>
 * <li>The "_schema" custom field of the setting has to refer to a resource of the bundle.
 * <li>The generic setting value (Object) must be serializable and deserializable into a JsonNode with an ObjectMapper (e.g. Map or List).
 * </ul>
 *
 * Add this dependency to your maven/pom.xml:
 *
 * <pre>&lt;dependency&gt;
 *  &lt;groupId&gt;com.networknt&lt;/groupId&gt;
 *  &lt;artifactId&gt;json-schema-validator&lt;/artifactId&gt;
 *  &lt;scope&gt;provided&lt;/scope&gt;
 * &lt;/dependency&gt;</pre>
 *
 * Add this import to your MANIFEST.MF:
 *
 * <pre>Import-Package: com.networknt.*</pre>
 */
public abstract class JsonSchemaSettingValidator implements SettingValidator {

	private static final Logger LOGGER = LogManager.getLogger(JsonSchemaSettingValidator.class);

	protected final BundleContext bundleContext;

	public JsonSchemaSettingValidator(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Only the first validation message ends up in the thrown exception.
	 */
	protected void validateJsonSchemaOfSetting(Setting jsonSetting) throws ValidationException {
		try {
			Set<ValidationMessage> validationMessages = validate(jsonSetting, this.bundleContext.getBundle());

			if (validationMessages != null && validationMessages.size() > 0) {
				ValidationMessage firstValidationMessage = validationMessages.stream().findFirst().get();
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: ${message}", MapUtil.mapOf("field", jsonSetting.getName(), "message", firstValidationMessage.getMessage()));
			}
		} catch (Exception ex) {
			// This catch also catches the ValidationException thrown just above, so that one is
			// logged and rethrown with only its message.
			LOGGER.error("Failed to perform the JSON schema validation.", ex);
			// Any error is treated as validation error
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getMessage());
		}
	}

	/**
	 * Returns null, which means "no validation", when there is no setting or bundle, no usable
	 * "_schema" value, or a value that is not a Map or List.
	 */
	private Set<ValidationMessage> validate(Setting setting, Bundle schemaFromBundle) throws JsonProcessingException, FileNotFoundException {
		if (setting == null || schemaFromBundle == null)
			return null;

		// Get JSON schema
		String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");
		// Only a non-empty "_schema" value that ends in ".json" after trimming triggers
		// validation.
		if (StringUtil.isNullOrEmpty(jsonSchemaFile) || !jsonSchemaFile.trim().endsWith(".json")) {
			return null;
		}

		try (InputStream jsonSchemaStream = schemaFromBundle.getResource(jsonSchemaFile).openStream()) {
			// Get from factory
			JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V201909);
			JsonSchema jsonSchema = factory.getSchema(jsonSchemaStream);

			// Get setting value
			JsonNode settingValueAsJsonNode = getJsonSettingValue(setting);
			if (settingValueAsJsonNode == null)
				return null;

			// Validate
			return jsonSchema.validate(settingValueAsJsonNode);

		} catch (JsonProcessingException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new FileNotFoundException(jsonSchemaFile);
		}
	}

	private JsonNode getJsonSettingValue(Setting jsonSetting) throws JsonProcessingException {
		if (jsonSetting == null)
			return null;

		final Object settingValueObject = jsonSetting.getValue();
		if (!(settingValueObject instanceof Map || settingValueObject instanceof List))
			return null;

		// Converting to a string and parsing it again turns the Map or List into a Jackson tree.
		String settingValueAsString = JsonUtil.getInstance().convertPojoToJsonString(settingValueObject);

		// The mapper is borrowed from a shared pool and must always go back to it, so it is
		// returned in finally.
		ObjectMapper mapper = ObjectMapperPool.getInstance().take();
		try {
			return mapper.readTree(settingValueAsString);
		} finally {
			if (mapper != null)
				ObjectMapperPool.getInstance().restore(mapper);
		}
	}

}
