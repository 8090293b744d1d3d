package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.Map;

/**
 * Copies one field of an entity onto its vertex and back.
 */
public interface FieldMarshaller {

    /**
     * Writes this field of instance onto vertex; objectVertexMap is passed on to the type
     * marshallers the field uses.
     */
    void marshal(Object instance, Vertex vertex, Map<Object, Vertex> objectVertexMap, Graph graph);

    void unmarshal(Vertex vertex, Object instance, Map<Vertex, Object> vertexObjectMap, Graph graph);
}
