/*
 * Moves one field between an entity and either a single vertex property or, when the value is an
 * entity or DataBean, a single outgoing edge. marshal reads the field, applies the field converter
 * and then the type marshaller, and branches on whether the result is a Vertex. unmarshal runs the
 * same steps in reverse order. The vertexValued flag, fixed at construction by
 * GraphFieldMarshallerFactory, tells unmarshal where to look, since it has no marshalled result to
 * test.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.Iterator;
import java.util.Map;

/**
 * Stores one field as a vertex property named by its column, or, when its value is marshalled to a
 * vertex (an entity or a DataBean), as an outgoing edge of that name. The field's converter, if
 * any, is applied before the type's marshaller.
 */
class GraphPropertyFieldMarshaller implements FieldMarshaller {

    private PersistentField persistentField;
    private TypeMarshaller typeMarshaller;
    /**
     * Must agree with what the type marshaller returns from marshal, or unmarshal looks for the
     * value in the wrong place.
     */
    private boolean vertexValued;

    GraphPropertyFieldMarshaller(PersistentField persistentField, TypeMarshaller typeMarshaller, boolean vertexValued) {
        this.persistentField = persistentField;
        this.typeMarshaller = typeMarshaller;
        this.vertexValued = vertexValued;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void marshal(Object instance, Vertex vertex, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Object value = GraphFieldMarshallerFactory.getValue(persistentField, instance);

        FieldConverter<Object, Object> fieldConverter = persistentField.getFieldConverter();
        // Null values skip the converter, so the converter never sees null in either direction.
        if ((fieldConverter != null) && (value != null)) {
            value = fieldConverter.marshal(value);
        }

        Object marshalledValue = typeMarshaller.marshal(value, graph, objectVertexMap);
        // Decided at run time from the marshalled result, not from vertexValued.
        if (marshalledValue instanceof Vertex) {
            vertex.addEdge(persistentField.getColumnName(), Direction.OUTGOING, (Vertex) marshalledValue);
        } else {
            vertex.setProperty(persistentField.getColumnName(), marshalledValue);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void unmarshal(Vertex vertex, Object instance, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        Object marshalledValue;
        if (vertexValued) {
            Iterator<VertexRef> vertices = vertex.getVertices(persistentField.getColumnName(), Direction.OUTGOING).iterator();
            // Only the first edge of this name is read; when there is none, null is passed to the
            // type marshaller.
            marshalledValue = vertices.hasNext() ? vertices.next() : null;
        } else {
            marshalledValue = vertex.getProperty(persistentField.getColumnName());
        }

        // The type marshaller runs first and the field converter second, the reverse of the order
        // in marshal.
        Object value = typeMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph);

        FieldConverter<Object, Object> fieldConverter = persistentField.getFieldConverter();
        if ((fieldConverter != null) && (value != null)) {
            value = fieldConverter.unmarshal(value);
        }

        // Set even when the value is null, so a missing property clears the field, unlike the
        // collection marshaller, which leaves the field alone.
        persistentField.set(instance, value);
    }
}
