/*
 * Masks password values when settings are turned into JSON. A Jackson module with a serializer
 * modifier is registered on the caller's mapper. The modifier swaps the writer of the "value"
 * property of every Setting class for one that asks SettingsImpl whether to mask. The user session
 * and module manager are attached to the returned config as attributes for serializers to read, so
 * the mapper must then be given that config.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares an ObjectMapper to serialize settings for a user: the values of password settings are
 * written as mask (see SettingsImpl.PASSWORD_MASK), and the user session and module manager are
 * available to serializers as context attributes.
 */
public final class SimpleSettingSerializer {

    public static final String ATTRIBUTE_USER_SESSION = "bpc.userSession";
    public static final String ATTRIBUTE_MODULE_MANAGER = "bpc.moduleManager";

    private static final String MODULE_NAME = "SimpleSettingSerializer";

    private SimpleSettingSerializer() {
    }

    /**
     * Registers the password masking on the given mapper (use a mapper of its own) and returns its
     * serialization config with the context attributes, to be set with mapper.setConfig(..).
     */
    public static SerializationConfig getSerializationConfig(ObjectMapper mapper, UserSession userSession, ModuleManager moduleManager) {
        // Registering changes the passed mapper itself, which is why it needs a mapper of its own;
        // every Setting bean that mapper serializes afterwards gets the masking.
        mapper.registerModule(new SimpleModule(MODULE_NAME).setSerializerModifier(new PasswordMaskingModifier()));
        // withAttribute returns a new config on each call; the mapper's own config gains neither
        // attribute until setConfig is called with the result.
        return mapper.getSerializationConfig()
                .withAttribute(ATTRIBUTE_USER_SESSION, userSession)
                .withAttribute(ATTRIBUTE_MODULE_MANAGER, moduleManager);
    }

    private static class PasswordMaskingModifier extends BeanSerializerModifier {

        @Override
        public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
            // Jackson calls this while building the serializer for a bean class and then caches
            // that serializer per class; types that are not Settings keep their property list
            // untouched.
            if (!Setting.class.isAssignableFrom(beanDesc.getBeanClass())) {
                return beanProperties;
            }
            List<BeanPropertyWriter> result = new ArrayList<>();
            for (BeanPropertyWriter writer : beanProperties) {
                // Only the property named "value" is wrapped, and the list keeps its order, so the
                // @JsonPropertyOrder of the bean still holds.
                result.add("value".equals(writer.getName()) ? new PasswordMaskingWriter(writer) : writer);
            }
            return result;
        }
    }

    private static class PasswordMaskingWriter extends BeanPropertyWriter {

        PasswordMaskingWriter(BeanPropertyWriter base) {
            // The copy constructor takes over the name, accessor and serializer of the original
            // writer, so the unmasked path behaves as before.
            super(base);
        }

        @Override
        public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
            // The cast holds because this writer is only installed for classes assignable to
            // Setting.
            if (SettingsImpl.isMaskablePasswordSetting((Setting) bean)) {
                gen.writeStringField(getName(), SettingsImpl.PASSWORD_MASK);
            } else {
                super.serializeAsField(bean, gen, prov);
            }
        }
    }
}
