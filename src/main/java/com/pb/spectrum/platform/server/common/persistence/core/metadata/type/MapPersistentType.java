package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Type of a Map; its values are described by the value type, its keys by the key type.
 */
public class MapPersistentType extends CollectionPersistentType {

    /**
     * Set only by the constructor; the value type is held by the collection base class.
     */
    private PersistentType keyType;

    public MapPersistentType(Class<?> type, PersistentType keyType, PersistentType valueType) {
        super(type, valueType);
        this.keyType = keyType;
    }

    public PersistentType getKeyType() {
        return keyType;
    }

    @Override
    public String getName() {
        return "mapType";
    }
}
