/*
 * Common base for entity keys, whether one column or several, so callers can treat both as lists
 * of values, columns and field names without checking which kind they hold. The package-private
 * constructor keeps subclasses within this package.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public abstract class KeyPersistentField extends PersistentField {

    KeyPersistentField(String fieldName, String columnName, boolean encrypted, Field field, PersistentType persistentType, FieldConverter<Object, Object> fieldConverter) {
        super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
    }

    public abstract boolean isComposite();
    public abstract PersistentField findField(String fieldName);

    public List<Serializable> getValues(Object instance) {
        // get on the entity returns the key object itself, which subclasses then split; a null
        // entity therefore throws PersistenceException here.
        Serializable key = get(instance);
        return getKeyValues(key);
    }

    public abstract List<Serializable> getKeyValues(Serializable key);

    public abstract List<String> getColumnNames();
    public abstract List<String> getFieldNames();
    public abstract String getColumnName(String fieldName);

}
