package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Type of a simple value (text, number, boolean, date or time) stored as one property.
 */
public class SimplePersistentType extends PersistentType {

    public SimplePersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        // Marshaller factories choose the single-property form by this name.
        return "simpleType";
    }
}
