package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Type of a collection, described by the type of its values.
 */
public abstract class CollectionPersistentType extends PersistentType {

    private PersistentType valueType;

    protected CollectionPersistentType(Class<?> type, PersistentType valueType) {
        super(type);
        this.valueType = valueType;
    }

    /**
     * The element type; its marshaller handles one element, and the field marshaller does the
     * iteration.
     */
    public PersistentType getValueType() {
        return valueType;
    }
}
