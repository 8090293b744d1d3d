/*
 * Describes a key stored in a single column, so every list method returns a one-element list.
 * Reading the key can also create it: with autoGenerate set and a String-typed key that is still
 * null, get generates a UUID and writes it into the instance, so any later read, including
 * KeyPersistentField.getValues, sees the same value.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.UUIDGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class PrimitiveKeyPersistentField extends KeyPersistentField {

    private boolean autoGenerate;

    public PrimitiveKeyPersistentField(String fieldName, String columnName, boolean encrypted, Field field, PersistentType persistentType, FieldConverter<Object, Object> fieldConverter, boolean autoGenerate) {
        super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
        this.autoGenerate = autoGenerate;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public PersistentField findField(String fieldName) {
        // An exact match on this field's own name returns this; any other name, including null,
        // gives null.
        return getFieldName().equals(fieldName) ? this : null;
    }

    @Override
    public List<Serializable> getKeyValues(Serializable key) {
        return Collections.singletonList(key);
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.singletonList(getColumnName());
    }

    @Override
    public List<String> getFieldNames() {
        return Collections.singletonList(getFieldName());
    }

    @Override
    public String getColumnName(String fieldName) {
        // A miss returns null here rather than throwing as the composite key does.
        return getFieldName().equals(fieldName) ? getColumnName() : null;
    }

    @Override
    public Serializable get(Object instance) throws PersistenceException {
        Serializable key = super.get(instance);
        // Keys of any other type, such as Long, stay null and are returned as is.
        if (autoGenerate && (key == null) && getPersistentType().getType().equals(String.class)) {
            key = UUIDGenerator.generateUUID();
            set(instance, key);
        }
        return key;
    }

    public boolean isAutoGenerate() {
        return autoGenerate;
    }
}
