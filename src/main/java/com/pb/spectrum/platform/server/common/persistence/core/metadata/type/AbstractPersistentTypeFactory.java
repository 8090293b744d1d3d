/*
 * Shared base for factories that turn an annotated class into a list of PersistentField entries.
 * Both setters must be called before use: persistentTypeFactory resolves the PersistentType of
 * each field's generic type, and persistentTypeMap is where subclasses register types.
 * createPersistentFields scans the class and its superclasses via findFields, builds plain
 * property fields itself and hands relationship fields to the subclass through
 * handleRelationshipAnnotation.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.PersistentTypeMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPersistentTypeFactory implements PersistentTypeFactory {

    protected PersistentTypeFactory persistentTypeFactory;
    protected PersistentTypeMap persistentTypeMap;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setPersistentTypeMap(PersistentTypeMap persistentTypeMap) {
        this.persistentTypeMap = persistentTypeMap;
    }

    /**
     * Null prefixes mean none. Prefixes "addr" and "ADDR" with an unnamed Property field city give
     * field name "addr.city" and column "ADDR_city"; with null prefixes both are "city".
     */
    List<PersistentField> createPersistentFields(String schema, Class<?> typeClass, String prefixFieldName, String prefixColumnName) throws
            IllegalAccessException, InstantiationException {

        List<PersistentField> persistentFields = new ArrayList<>();
        List<Field> fields = findFields(typeClass);
        for (Field field : fields) {

            Property propertyAnnotation = field.getAnnotation(Property.class);
            Id idAnnotation = field.getAnnotation(Id.class);
            // Fields marked Id are left out even when they carry Property; a field with neither
            // annotation is ignored.
            if ((propertyAnnotation != null) && (idAnnotation == null)) {

                String columnName = (prefixColumnName != null ? prefixColumnName + "_" : "") + (propertyAnnotation.name().isEmpty() ? field.getName() : propertyAnnotation.name());
                String fieldName = (prefixFieldName != null ? prefixFieldName + "." : "") + field.getName();

                PersistentType persistentType = persistentTypeFactory.create(schema, field.getGenericType());
                if (persistentType == null) {
                    throw new IllegalArgumentException("Unable to create PersistentType for type: " + typeClass);
                } else {
                    Class<? extends FieldConverter> fieldConverterClass = propertyAnnotation.converter();
                    FieldConverter<Object, Object> fieldConverter = null;
                    // A converter() equal to FieldConverter itself means no converter; any other
                    // class is created through its no-argument constructor.
                    if (!fieldConverterClass.equals(FieldConverter.class)) {
                        fieldConverter = fieldConverterClass.newInstance();
                    }
                    PersistentField persistentField = new PersistentField(
                            fieldName,
                            columnName,
                            propertyAnnotation.encrypted(),
                            field,
                            persistentType,
                            fieldConverter);
                    persistentFields.add(persistentField);
                }
            }

            Relationship relationshipAnnotation = field.getAnnotation(Relationship.class);
            // Checked independently of Property, so a field with both annotations yields a
            // property entry and whatever the subclass adds.
            if (relationshipAnnotation != null) {
                handleRelationshipAnnotation(schema, persistentFields, field);
            }
        }

        return persistentFields;
    }

    protected abstract void handleRelationshipAnnotation(String schema, List<PersistentField> persistentFields, Field field);


    /**
     * Declared fields of the class come first, then those of each superclass in turn, stopping
     * before Object; static and private fields are included, and equal names in different classes
     * all appear. A null class gives an empty list.
     */
    List<Field> findFields(Class clazz) {

        if (clazz == null) {
            return Collections.emptyList();

        } else {

            List<Field> fields = new ArrayList<>();
            Collections.addAll(fields, clazz.getDeclaredFields());

            Class<?> parentClass = clazz.getSuperclass();
            if ((parentClass != null) && (!parentClass.equals(Object.class))) {
                fields.addAll(findFields(parentClass));
            }

            return fields;
        }
    }

}
