/*
 * Maps one Java field to one storage column and reads or writes that field on an instance by
 * reflection. It carries the column name, the encryption flag, the field's PersistentType and an
 * optional converter, which the factories leave null when none is declared; key and relationship
 * fields extend it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PersistentField {

    private String fieldName;
    private String columnName;
    private boolean encrypted;
    private Field field;
    private PersistentType persistentType;
    private FieldConverter<Object, Object> fieldConverter;

    public PersistentField(String fieldName, String columnName, boolean encrypted, Field field, PersistentType persistentType, FieldConverter<Object, Object> fieldConverter) {
        this.fieldName = fieldName;
        this.columnName = columnName;
        this.encrypted = encrypted;
        this.field = field;
        this.persistentType = persistentType;
        this.fieldConverter = fieldConverter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getColumnName() {
        return columnName;
    }

    public Field getField() {
        return field;
    }

    public PersistentType getPersistentType() {
        return persistentType;
    }

    public FieldConverter<Object, Object> getFieldConverter() {
        return fieldConverter;
    }

    public void set(Object instance, Object value) {

        // A null value is skipped before anything else, so set(null, null) does not throw and a
        // field can never be cleared through this method.
        if (value == null) {
            return;
        }

        if (instance == null) {
            throw new PersistenceException("Unable to set value on null instance");
        }

        try {

            // Access is opened on first use so private fields can be read and written.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            field.set(instance, value);

        } catch (IllegalAccessException e) {
            // IllegalAccessException is rethrown wrapped as PersistenceException so callers handle
            // one exception type.
            throw new PersistenceException(e);
        }
    }

    public Serializable get(Object instance) throws PersistenceException {

        if (instance == null) {
            throw new PersistenceException("Unable to get value from null instance");
        }

        try {

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            // The cast throws ClassCastException if the stored value is not Serializable; a null
            // value passes through as null.
            return (Serializable) field.get(instance);

        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String toString() {
        // The converter is left out of the text.
        return "PersistentField{" +
                "fieldName='" + fieldName + '\'' +
                ", encrypted=" + encrypted +
                ", field=" + field +
                ", persistentType=" + persistentType +
                ", columnName='" + columnName + '\'' +
                '}';
    }
}
