/*
 * Describes an entity key made of several columns by holding one PersistentField per component of
 * the key object. Callers read the whole key object from the entity, then this class splits it
 * into per-component values, column names and field names, all in the same list order, so index i
 * of each list refers to the same component.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

public class CompositeKeyPersistentField extends KeyPersistentField {

    /**
     * Stored as passed, not copied; its order fixes the order of every list this class returns.
     */
    private List<PersistentField> persistentFields;

    public CompositeKeyPersistentField(String fieldName, String columnName, boolean encrypted, Field field, PersistentType persistentType, FieldConverter<Object, Object> fieldConverter, List<PersistentField> persistentFields) {
        super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
        this.persistentFields = persistentFields;
    }

    public List<PersistentField> getPersistentFields() {
        return persistentFields;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    /**
     * Linear search by exact name that returns null on a miss, unlike getColumnName(String), which
     * throws. Components built by the composite key factory are named with the key class's simple
     * name and a dot, such as OrderKey.region, so that full form must be passed.
     */
    @Override
    public PersistentField findField(String fieldName) {
        for (PersistentField field : persistentFields) {
            if (field.getFieldName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public List<Serializable> getKeyValues(Serializable key) {

        // A null key yields null, not an empty list, so callers must check before iterating.
        if (key == null) {
            return null;
        } else {

            // Each component's get reads its value from the key object, not from the entity; a key
            // with parts 7 and "EU" gives [7, "EU"].
            return persistentFields.stream().map(field ->
                    field.get(key)).collect(Collectors.toList());
        }
    }

    @Override
    public List<String> getColumnNames() {

        return persistentFields.stream().map(field ->
                field.getColumnName()).collect(Collectors.toList());
    }

    @Override
    public List<String> getFieldNames() {

        return persistentFields.stream().map(field ->
                field.getFieldName()).collect(Collectors.toList());
    }

    @Override
    public String getColumnName(String fieldName) {

        if (fieldName == null) {
            throw new PersistenceException("fieldName cannot be null");
        }

        for (PersistentField persistentField : persistentFields) {
            if (persistentField.getFieldName().equals(fieldName)) {
                return persistentField.getColumnName();
            }
        }

        throw new PersistenceException("Unable to find field on composite key: " + fieldName);
    }

}
