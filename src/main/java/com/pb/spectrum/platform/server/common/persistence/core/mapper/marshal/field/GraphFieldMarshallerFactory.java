/*
 * Chooses the FieldMarshaller for each persistent field by checking cases in a fixed order:
 * composite keys first, then relationship fields, then List or Set types, and otherwise a single
 * property. Each branch pairs the field with the TypeMarshaller for its value or element type,
 * taken from the injected TypeMarshallerFactory, which must be set before the first call. getValue
 * is the field reader that the marshallers in this package share.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.ListPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SetPersistentType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the FieldMarshaller of a persistent field: a composite key, a relationship (or a
 * collection of entities or DataBeans), a collection of simple values, or else a property.
 */
public class GraphFieldMarshallerFactory implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        PersistentType persistentType = persistentField.getPersistentType();

        // This is tested before the relationship and collection cases, so a composite key never
        // reaches them, whatever its type.
        if (persistentField instanceof CompositeKeyPersistentField) {
            // Each key column is a property field of the key object.
            List<FieldMarshaller> keyFieldMarshallers = new ArrayList<>();
            for (PersistentField keyField : ((CompositeKeyPersistentField) persistentField).getPersistentFields()) {
                // Recursive call: each key column gets the marshaller that the same field would
                // get on an entity.
                keyFieldMarshallers.add(createFieldMarshaller(keyField));
            }
            return new GraphCompositeKeyFieldMarshaller(persistentField, keyFieldMarshallers);
        }

        if (persistentField instanceof RelationshipField) {
            // Example: a relationship field of type List of Customer takes the marshaller for
            // Customer, while a field of type Customer takes it directly.
            PersistentType elementType = persistentType instanceof CollectionPersistentType ?
                    ((CollectionPersistentType) persistentType).getValueType() : persistentType;
            // isOutgoing sets the edge direction here; collection fields that reach the branch
            // below without being a RelationshipField are always OUTGOING.
            Direction direction = ((RelationshipField) persistentField).isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
            return new GraphRelationshipFieldMarshaller(persistentField, direction, getTypeMarshaller(elementType));
        }

        // A List or Set that is not a RelationshipField: entity or DataBean elements still become
        // outgoing edges, and any other elements become one list property.
        if ((persistentType instanceof ListPersistentType) || (persistentType instanceof SetPersistentType)) {
            PersistentType valueType = ((CollectionPersistentType) persistentType).getValueType();
            if (isVertexValued(valueType)) {
                return new GraphRelationshipFieldMarshaller(persistentField, Direction.OUTGOING, getTypeMarshaller(valueType));
            }
            return new GraphCollectionFieldMarshaller(persistentField, getTypeMarshaller(valueType));
        }

        // vertexValued tells the property marshaller to read the value back from an outgoing edge
        // rather than from a property.
        return new GraphPropertyFieldMarshaller(persistentField, getTypeMarshaller(persistentType), isVertexValued(persistentType));
    }

    private TypeMarshaller getTypeMarshaller(PersistentType persistentType) {
        TypeMarshaller typeMarshaller = typeMarshallerFactory.create(persistentType);
        // A type that no factory accepts fails here, when the field marshaller is built, rather
        // than when a value is first marshalled.
        if (typeMarshaller == null) {
            throw new IllegalArgumentException("No type marshaller for: " + persistentType);
        }
        return typeMarshaller;
    }

    /**
     * Entities and DataBeans are stored as vertices of their own, joined by edges.
     */
    private static boolean isVertexValued(PersistentType persistentType) {
        return (persistentType instanceof NodeEntityPersistentType) || (persistentType instanceof DataBeanPersistentType);
    }

    /**
     * Reads a field's value. A key field is read through PersistentField.get, which may generate
     * the key; any other field directly, as its value need not be Serializable (entities, DataBeans,
     * dates).
     */
    static Object getValue(PersistentField persistentField, Object instance) {
        if (persistentField instanceof KeyPersistentField) {
            return persistentField.get(instance);
        }

        // This check is on the direct path only; for a key field, a null instance is left to
        // PersistentField.get.
        if (instance == null) {
            throw new PersistenceException("Unable to get value from null instance");
        }

        try {
            Field field = persistentField.getField();
            // setAccessible lets private fields be read without getters.
            field.setAccessible(true);
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }
}
