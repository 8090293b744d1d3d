/*
 * Builds the PersistentType for a class marked CompositeId, used as a multi-column key. create
 * registers the new type in persistentTypeMap, then fills it with one PersistentField per
 * Property-annotated field found on the class and its superclasses, resolving each field's own
 * type through the delegate factory. Field names are qualified by the key class's simple name
 * while column names are not. Any failure, including the cast of a non-Class type, surfaces as
 * PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CompositeKeyPersistentTypeFactory extends AbstractPersistentTypeFactory {

    private static final String FIELD_NAME_DELIMITER = ".";

    @Override
    public PersistentType create(String schema, Type type) {

        try {

            // For composite keys, the keyName is the simple name of the class
            Class<?> typeClass = (Class<?>) type;
            String keyName = typeClass.getSimpleName();

            List<PersistentField> persistentFields = new ArrayList<>();
            CompositeKeyPersistentType compositeKeyPersistentType = new CompositeKeyPersistentType(typeClass, keyName, schema, persistentFields);

            // Registered before its fields are created, so the fields are added afterwards
            persistentTypeMap.put(type, compositeKeyPersistentType);
            createPersistentFields(schema, typeClass, keyName).forEach(compositeKeyPersistentType::addPersistentField);

            return compositeKeyPersistentType;

        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Unlike the inherited scan, Id-marked fields are kept and no column prefix is applied. Key
     * class OrderKey with field region annotated Property(name="REGION") gives field name
     * "OrderKey.region" and column "REGION"; an unnamed field qty gives "OrderKey.qty" and "qty".
     */
    private List<PersistentField> createPersistentFields(String schema, Class<?> typeClass, String keyName) throws IllegalAccessException, InstantiationException {

        List<PersistentField> persistentFields = new ArrayList<>();

        List<Field> fields = findFields(typeClass);
        for (Field field : fields) {

            Property propertyAnnotation = field.getAnnotation(Property.class);

            // Only add Property annotated fields
            if (propertyAnnotation != null) {

                String columnName = propertyAnnotation.name().isEmpty() ? field.getName() : propertyAnnotation.name();
                // A null result from the delegate stops the whole build with
                // IllegalArgumentException, which create wraps.
                PersistentType persistentType = persistentTypeFactory.create(schema, field.getGenericType());

                if (persistentType == null) {
                    throw new IllegalArgumentException("Unable to create PersistentType for type: " + typeClass);
                }

                Class<? extends FieldConverter> fieldConverterClass = propertyAnnotation.converter();
                FieldConverter<Object, Object> fieldConverter = null;
                // No converter is created when converter() is FieldConverter itself; otherwise
                // each field gets its own instance from the no-argument constructor.
                if (!fieldConverterClass.equals(FieldConverter.class)) {
                    fieldConverter = fieldConverterClass.newInstance();
                }

                PersistentField persistentField = new PersistentField(
                        keyName + FIELD_NAME_DELIMITER + field.getName(),
                        columnName,
                        propertyAnnotation.encrypted(),
                        field,
                        persistentType,
                        fieldConverter);
                persistentFields.add(persistentField);
            }
        }

        return persistentFields;
    }


    @Override
    protected void handleRelationshipAnnotation(String schema, List<PersistentField> persistentFields, Field field) {
        // Composite key classes take no relationships; any call throws, naming the field.
        throw new UnsupportedOperationException("CompositeKey entity classes cannot have @Relationship fields: " + field.getName());
    }

    @Override
    public boolean accepts(Type type) {

        // Parameterized types are refused; any other Type is cast to Class, so the caller must
        // pass only classes or parameterized types.
        if (type instanceof ParameterizedType) {
            return false;
        } else {
            Class<?> typeClass = (Class<?>) type;
            CompositeId compositeId = typeClass.getAnnotation(CompositeId.class);
            return (compositeId != null);
        }
    }
}
