package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.databean.TypeConverter;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Map;

/**
 * Maps simple values (text, numbers, booleans) to and from graph properties through their
 * TypeConverter, so that a value reads back as its own type (an int stored as a long is an int
 * again)
 */
class GraphSimpleTypeMarshaller<T> implements TypeMarshaller<T, Object> {

    private TypeConverter<T> typeConverter;

    GraphSimpleTypeMarshaller(TypeConverter<T> typeConverter) {
        this.typeConverter = typeConverter;
    }

    @Override
    public Object marshal(T value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        // Graph and objectVertexMap go unused in both directions: values map one-to-one through
        // the converter.
        return typeConverter.marshal(value);
    }

    @Override
    public T unmarshal(Object value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        return typeConverter.unmarshal(value);
    }
}
