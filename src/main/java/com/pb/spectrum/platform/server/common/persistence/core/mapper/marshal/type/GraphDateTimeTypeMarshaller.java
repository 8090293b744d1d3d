/*
 * Stores date and time values as the text their toString returns, and rebuilds them by calling the
 * target class's public constructor that takes one String.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Map;

/**
 * Maps Date, Time and DateTime values to and from their ISO text
 */
class GraphDateTimeTypeMarshaller implements TypeMarshaller<Object, String> {

    /**
     * The class to rebuild; it needs a public String constructor that accepts the output of its
     * own toString.
     */
    private Class<?> type;

    GraphDateTimeTypeMarshaller(Class<?> type) {
        this.type = type;
    }

    @Override
    public String marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        return value == null ? null : value.toString();
    }

    @Override
    public Object unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        try {
            // A class without such a constructor, or a constructor that rejects the text, fails as
            // a PersistenceException.
            return type.getConstructor(String.class).newInstance(value);
        } catch (ReflectiveOperationException e) {
            throw new PersistenceException(e);
        }
    }
}
