/*
 * Writes a collection field of simple values as a single list property on the vertex and reads it
 * back into a fresh collection. marshal reads the field, marshals each element in iteration order
 * and stores the resulting list, or null. unmarshal rebuilds the collection through newCollection,
 * unmarshals each element and sets the collection on the instance.
 * GraphRelationshipFieldMarshaller also uses newCollection for collection fields stored as edges.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a List or Set of simple values as one list property named by the field's column, each
 * element through the element type's marshaller.
 */
class GraphCollectionFieldMarshaller implements FieldMarshaller {

    private PersistentField persistentField;
    private TypeMarshaller elementMarshaller;

    GraphCollectionFieldMarshaller(PersistentField persistentField, TypeMarshaller elementMarshaller) {
        this.persistentField = persistentField;
        this.elementMarshaller = elementMarshaller;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void marshal(Object instance, Vertex vertex, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Collection<?> value = (Collection<?>) GraphFieldMarshallerFactory.getValue(persistentField, instance);
        // A null field stays null rather than becoming an empty list, so null and empty are stored
        // differently on the vertex.
        List<Object> marshalledValues = null;
        if (value != null) {
            marshalledValues = new ArrayList<>();
            for (Object element : value) {
                // The stored order is the collection's iteration order, so a List keeps its order
                // while a HashSet's order is whatever it iterates.
                marshalledValues.add(elementMarshaller.marshal(element, graph, objectVertexMap));
            }
        }
        vertex.setProperty(persistentField.getColumnName(), marshalledValues);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void unmarshal(Vertex vertex, Object instance, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        Collection<?> marshalledValues = (Collection<?>) vertex.getProperty(persistentField.getColumnName());
        // A missing or null property leaves the field as the instance already holds it; neither
        // null nor an empty collection is set.
        if (marshalledValues == null) {
            return;
        }

        // A new collection on every read, so the instance never holds the list object taken from
        // the vertex.
        Collection<Object> values = newCollection(persistentField);
        for (Object marshalledValue : marshalledValues) {
            values.add(elementMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph));
        }
        persistentField.set(instance, values);
    }

    /**
     * A new, empty collection for the field: its own class when that is concrete, else an ArrayList,
     * or a LinkedHashSet for a Set.
     */
    @SuppressWarnings("unchecked")
    static Collection<Object> newCollection(PersistentField persistentField) {
        Class<?> type = persistentField.getField().getType();
        // Example: a field declared ArrayList or TreeSet is built by its no-argument constructor;
        // a field declared List, Collection or AbstractList falls back to ArrayList, and Set or
        // SortedSet to LinkedHashSet, which keeps the stored order.
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            try {
                return (Collection<Object>) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A concrete class without an accessible no-argument constructor ends up here,
                // wrapped as a PersistenceException.
                throw new PersistenceException(e);
            }
        }
        return Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
    }
}
