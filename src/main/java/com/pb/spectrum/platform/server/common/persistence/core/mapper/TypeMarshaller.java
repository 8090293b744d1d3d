package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.Map;

/**
 * Maps values of a type (T) to what is stored in the graph (M) and back.
 */
public interface TypeMarshaller<T, M> {

    /**
     * May be handed null: a property field passes a null field value straight through.
     */
    M marshal(T value, Graph graph, Map<Object, Vertex> objectVertexMap);

    T unmarshal(M value, Map<Vertex, Object> vertexObjectMap, Graph graph);
}
