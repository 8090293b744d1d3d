/*
 * Describes a composite key class: its key name, its schema, and the ordered list of persistent
 * fields that each map to one column. getName reports the fixed name compositeKeyType, which
 * factories can match on.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.List;

/**
 * Type of a class marked CompositeId: a key stored as one column per field.
 */
public class CompositeKeyPersistentType extends PersistentType {

    private String keyName;
    private String schema;
    /**
     * Held by reference, so addPersistentField changes the caller's list, and that list must be
     * mutable.
     */
    private List<PersistentField> persistentFields;

    public CompositeKeyPersistentType(Class<?> type, String keyName, String schema, List<PersistentField> persistentFields) {
        super(type);
        this.keyName = keyName;
        this.schema = schema;
        this.persistentFields = persistentFields;
    }

    @Override
    public String getName() {
        return "compositeKeyType";
    }

    public String getKeyName() {
        return keyName;
    }

    public String getSchema() {
        return schema;
    }

    public List<PersistentField> getPersistentFields() {
        return persistentFields;
    }

    /**
     * Throws if the constructor was given an unmodifiable list.
     */
    public void addPersistentField(PersistentField persistentField) {
        persistentFields.add(persistentField);
    }
}
