/*
 * Builds the PersistentType for an entity class marked NodeEntity. create names the type, collects
 * annotated ancestor names, registers the type in persistentTypeMap, adds its property and
 * relationship fields from the inherited scan, then its key, and finally links it as a child of
 * its nearest NodeEntity ancestor, whose type it gets from the delegate factory. Every exception
 * in create, including a missing annotation, is rethrown as PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PrimitiveKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JavaBeanPersistentTypeFactory extends AbstractPersistentTypeFactory {

    @Override
    public PersistentType create(String schema, Type type) {

        try {

            Class<?> typeClass = (Class<?>) type;
            NodeEntity entityAnnotation = typeClass.getAnnotation(NodeEntity.class);
            // Without NodeEntity the lookup yields null and the resulting NullPointerException is
            // wrapped as PersistenceException. An empty name falls back to the simple class name,
            // such as Customer.
            String name = entityAnnotation.name().isEmpty() ? typeClass.getSimpleName() : entityAnnotation.name();

            List<PersistentField> persistentFields = new ArrayList<>();
            List<String> parentTypeNames = new ArrayList<>();
            findParentTypeNames(typeClass, parentTypeNames);
            JavaBeanPersistentType javaBeanPersistentType = new JavaBeanPersistentType(typeClass, schema, name, parentTypeNames, persistentFields);

            // Registered before its fields are created, so the fields are added afterwards
            persistentTypeMap.put(type, javaBeanPersistentType);
            // Null prefixes keep field and column names unqualified.
            createPersistentFields(schema, typeClass, null, null).forEach(javaBeanPersistentType::addPersistentField);
            // The key is null when no field is marked Id.
            javaBeanPersistentType.setKeyPersistentField(createKeyPersistentField(schema, typeClass));

            // A subtype adds itself to its nearest annotated ancestor, so the ancestor knows its
            // child types
            Class<?> parentClass = typeClass.getSuperclass();
            // Unannotated superclasses are stepped over; if none up to Object is annotated, the
            // loop ends with null and no parent is linked.
            while (parentClass != null && parentClass.getAnnotation(NodeEntity.class) == null) {
                parentClass = parentClass.getSuperclass();
            }
            // The cast to NodeEntityPersistentType means the delegate must return that kind of
            // type for the ancestor.
            if (parentClass != null) {
                ((NodeEntityPersistentType) persistentTypeFactory.create(schema, parentClass)).addChildType(javaBeanPersistentType);
            }

            return javaBeanPersistentType;

        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    protected void handleRelationshipAnnotation(String schema, List<PersistentField> persistentFields, Field field) {

        Relationship relationshipAnnotation = field.getAnnotation(Relationship.class);
        // An empty relationship type falls back to the field name, so a field orders gives column
        // "orders".
        String columnName = relationshipAnnotation.type().isEmpty() ? field.getName() : relationshipAnnotation.type();

        PersistentType persistentType = persistentTypeFactory.create(schema, field.getGenericType());
        if (persistentType == null) {
            throw new IllegalArgumentException("Unable to create PersistentType for type: " + field.getGenericType());
        }

        // Relationship fields are never encrypted and carry no converter; the two flags record
        // whether the lifecycle is EMBEDDED and whether the direction is OUTGOING, so any other
        // direction gives false.
        RelationshipField persistentField = new RelationshipField(
                field.getName(),
                columnName,
                false,
                field,
                persistentType,
                null,
                relationshipAnnotation.lifecycle().equals(Relationship.Lifecycle.EMBEDDED),
                relationshipAnnotation.direction() == Relationship.Direction.OUTGOING
        );
        persistentFields.add(persistentField);
    }

    /**
     * Builds the key from the field marked Id: one column, or one per field of a CompositeId
     * class. Returns null when the class has no Id field.
     */
    private KeyPersistentField createKeyPersistentField(String schema, Class<?> typeClass) throws IllegalAccessException, InstantiationException {
        // Fields are scanned subclass first, so the first Id field found there wins and any later
        // one is ignored.
        for (Field field : findFields(typeClass)) {
            Id idAnnotation = field.getAnnotation(Id.class);
            if (idAnnotation != null) {
                Property propertyAnnotation = field.getAnnotation(Property.class);
                // Property is optional on the Id field: without it the column is the field name,
                // with no encryption and no converter.
                String columnName = (propertyAnnotation == null || propertyAnnotation.name().isEmpty()) ? field.getName() : propertyAnnotation.name();
                boolean encrypted = propertyAnnotation != null && propertyAnnotation.encrypted();
                FieldConverter<Object, Object> fieldConverter = null;
                if (propertyAnnotation != null && !propertyAnnotation.converter().equals(FieldConverter.class)) {
                    fieldConverter = propertyAnnotation.converter().newInstance();
                }

                PersistentType persistentType = persistentTypeFactory.create(schema, field.getGenericType());
                if (persistentType == null) {
                    throw new IllegalArgumentException("Unable to create PersistentType for type: " + field.getGenericType());
                } else if (persistentType instanceof CompositeKeyPersistentType) {
                    return new CompositeKeyPersistentField(field.getName(), columnName, encrypted, field, persistentType, fieldConverter,
                            ((CompositeKeyPersistentType) persistentType).getPersistentFields());
                }
                return new PrimitiveKeyPersistentField(field.getName(), columnName, encrypted, field, persistentType, fieldConverter, idAnnotation.autoGenerate());
            }
        }
        return null;
    }

    /**
     * Records the NodeEntity names of superclasses, nearest first; unannotated superclasses are
     * skipped without stopping the walk.
     */
    void findParentTypeNames(Class<?> typeClass, List<String> parentTypeNames) {

        // Stop once Object is reached
        if (typeClass.equals(Object.class)) {
            return;
        }

        // For C extends B extends A, with B named "bee" and A annotated without a name, the list
        // for C becomes ["bee", "A"]; C's own name is not included.
        Class<?> parentClass = typeClass.getSuperclass();
        String parentTypeName = findTypeName(parentClass);
        if (parentTypeName != null) {
            parentTypeNames.add(parentTypeName);
        }

        findParentTypeNames(parentClass, parentTypeNames);
    }

    private String findTypeName(Class<?> typeClass) {

        NodeEntity entityAnnotation = typeClass.getAnnotation(NodeEntity.class);
        // Returns null for an unannotated class so the caller skips it; an empty name falls back
        // to the simple class name.
        return entityAnnotation != null ?
                (entityAnnotation.name().isEmpty() ? typeClass.getSimpleName() : entityAnnotation.name()) : null;
    }

    @Override
    public boolean accepts(Type type) {

        // Only NodeEntity classes are accepted; parameterized types are refused even when their
        // raw class is annotated.
        if (type instanceof ParameterizedType) {
            return false;
        } else {
            Class<?> typeClass = (Class<?>) type;
            NodeEntity nodeEntity = typeClass.getAnnotation(NodeEntity.class);
            return (nodeEntity != null);
        }
    }
}
