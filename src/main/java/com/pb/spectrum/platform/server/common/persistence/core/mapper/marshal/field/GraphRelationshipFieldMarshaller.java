/*
 * Writes an entity- or DataBean-valued field as edges named by the field's column, one per
 * element, and rebuilds the field from the vertices those edges reach. A single value is wrapped
 * in a one-element list so that marshal handles both shapes the same way. unmarshal tells the two
 * shapes apart by whether the field's persistent type is a CollectionPersistentType.
 * GraphFieldMarshallerFactory fixes the direction for each field.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stores a field holding one entity (or DataBean) or a collection of them as one edge per element,
 * named by the field's column, in the given direction, to the element's vertex.
 */
class GraphRelationshipFieldMarshaller implements FieldMarshaller {

    private PersistentField persistentField;
    /**
     * Used both for writing and for reading, so edges written OUTGOING are also read OUTGOING.
     */
    private Direction direction;
    private TypeMarshaller elementMarshaller;

    GraphRelationshipFieldMarshaller(PersistentField persistentField, Direction direction, TypeMarshaller elementMarshaller) {
        this.persistentField = persistentField;
        this.direction = direction;
        this.elementMarshaller = elementMarshaller;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void marshal(Object instance, Vertex vertex, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Object value = GraphFieldMarshallerFactory.getValue(persistentField, instance);
        // A null field adds no edges and removes none.
        if (value == null) {
            return;
        }

        // Example: a List of three entities gives three edges with the same name, and a single
        // entity gives one edge.
        Collection<?> elements = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object element : elements) {
            Vertex elementVertex = (Vertex) elementMarshaller.marshal(element, graph, objectVertexMap);
            // An element whose marshaller returns null gets no edge and is dropped silently.
            if (elementVertex != null) {
                vertex.addEdge(persistentField.getColumnName(), direction, elementVertex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void unmarshal(Vertex vertex, Object instance, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        boolean collection = persistentField.getPersistentType() instanceof CollectionPersistentType;
        // For a collection field, the collection comes from newCollection, so the declared class
        // is used, or else ArrayList or LinkedHashSet.
        Collection<Object> values = collection ? GraphCollectionFieldMarshaller.newCollection(persistentField) : null;

        for (VertexRef elementVertex : vertex.getVertices(persistentField.getColumnName(), direction)) {
            Object element = elementMarshaller.unmarshal((Vertex) elementVertex, vertexObjectMap, graph);
            if (!collection) {
                // A single-valued field takes the first element.
                persistentField.set(instance, element);
                return;
            }
            values.add(element);
        }

        // A collection field with no edges is set to an empty collection, while a single-valued
        // field with no edge is left untouched.
        if (collection) {
            persistentField.set(instance, values);
        }
    }
}
