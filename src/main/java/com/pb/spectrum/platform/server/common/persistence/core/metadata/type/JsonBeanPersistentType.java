package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Type of a value stored as its JSON text.
 */
public class JsonBeanPersistentType extends PersistentType {

    public JsonBeanPersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        // Marshaller factories choose the JSON text form by this name.
        return "jsonBeanType";
    }
}
