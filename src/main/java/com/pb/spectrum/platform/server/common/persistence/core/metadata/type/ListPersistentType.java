/*
 * Persistent type for a list-valued collection; the value type passed to the superclass describes
 * its elements.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class ListPersistentType extends CollectionPersistentType {

    public ListPersistentType(Class<?> type, PersistentType valueType) {
        super(type, valueType);
    }

    @Override
    public String getName() {
        return "listType";
    }
}
