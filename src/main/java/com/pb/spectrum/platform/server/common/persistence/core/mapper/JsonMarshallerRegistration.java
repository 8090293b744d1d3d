package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Map;

/**
 * A registration class for the JSON Marshaller and associated components.
 */
public class JsonMarshallerRegistration {

    private static final String SERIALIZERS = "serializers";

    private ObjectMapper objectMapper;
    private Map<Class<?>, Class<?>> mixinClasses;
    private Map<Class<?>, JsonSerializer> serializers;
    private Map<Class<?>, JsonDeserializer> deserializers;

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void setMixinClasses(Map<Class<?>, Class<?>> mixinClasses) {
        this.mixinClasses = mixinClasses;
    }

    public void setSerializers(Map<Class<?>, JsonSerializer> serializers) {
        this.serializers = serializers;
    }

    public void setDeserializers(Map<Class<?>, JsonDeserializer> deserializers) {
        this.deserializers = deserializers;
    }

    /**
     * Mixins are added before the module is registered. A null map of mixins, serializers or
     * deserializers is skipped, but objectMapper must be set before start.
     */
    public void start() {
        if (mixinClasses != null) {
            for (Map.Entry<Class<?>, Class<?>> entry : mixinClasses.entrySet()) {
                objectMapper.addMixIn(entry.getKey(), entry.getValue());
            }
        }

        // One module holds all custom serializers and deserializers, so they are registered in a
        // single call. Its type id is the module itself: a named SimpleModule's id is its name,
        // and the ObjectMapper skips a later module with an id it has seen, which would drop the
        // serializers of every registration after the first.
        SimpleModule module = new SimpleModule(SERIALIZERS) {
            @Override
            public Object getTypeId() {
                return this;
            }
        };
        if (serializers != null) {
            serializers.forEach(module::addSerializer);
        }

        if (deserializers != null) {
            deserializers.forEach(module::addDeserializer);
        }

        objectMapper.registerModule(module);
    }
}
