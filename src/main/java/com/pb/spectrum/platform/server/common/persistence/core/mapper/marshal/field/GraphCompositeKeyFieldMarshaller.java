/*
 * Spreads a composite key object over several vertex properties and rebuilds it on read. marshal
 * hands the key object, not the entity, to each key field marshaller, so each one writes its own
 * column. unmarshal creates an empty key through its no-argument constructor, lets each marshaller
 * fill in its field, then sets the key on the entity. GraphFieldMarshallerFactory builds the key
 * field marshallers, one per field of the composite key.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Stores a composite key as one property per key column: each key field marshaller reads its
 * value from the key object, and writes it back into a new key object.
 */
class GraphCompositeKeyFieldMarshaller implements FieldMarshaller {

    private PersistentField persistentField;
    private List<FieldMarshaller> keyFieldMarshallers;

    GraphCompositeKeyFieldMarshaller(PersistentField persistentField, List<FieldMarshaller> keyFieldMarshallers) {
        this.persistentField = persistentField;
        this.keyFieldMarshallers = keyFieldMarshallers;
    }

    @Override
    public void marshal(Object instance, Vertex vertex, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Object key = persistentField.get(instance);
        // A null key writes no columns, and any key properties already on the vertex are left
        // unchanged.
        if (key == null) {
            return;
        }

        for (FieldMarshaller keyFieldMarshaller : keyFieldMarshallers) {
            keyFieldMarshaller.marshal(key, vertex, objectVertexMap, graph);
        }
    }

    @Override
    public void unmarshal(Vertex vertex, Object instance, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        Object key;
        try {
            Constructor<?> constructor = persistentField.getField().getType().getDeclaredConstructor();
            // setAccessible lets a key class with a private no-argument constructor be built; a
            // class without such a constructor fails as a PersistenceException.
            constructor.setAccessible(true);
            key = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new PersistenceException(e);
        }

        for (FieldMarshaller keyFieldMarshaller : keyFieldMarshallers) {
            keyFieldMarshaller.unmarshal(vertex, key, vertexObjectMap, graph);
        }
        // The key is always set, even when every column was absent, because the empty key is built
        // before any column is read.
        persistentField.set(instance, key);
    }
}
