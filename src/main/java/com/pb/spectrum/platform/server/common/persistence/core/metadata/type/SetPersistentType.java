/*
 * Persistent type for a set-valued collection; the value type passed to the superclass describes
 * its elements.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class SetPersistentType extends CollectionPersistentType {

    public SetPersistentType(Class<?> type, PersistentType valueType) {
        super(type, valueType);
    }

    @Override
    public String getName() {
        return "setType";
    }
}
