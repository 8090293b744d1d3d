/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.Map;

/**
 * A vertex with its properties and edges. One made by a VertexFactory lives in memory (no id) until
 * a Graph saves it; one read from a Graph answers getVertices and getEdges from the stored graph.
 */
public interface Vertex extends VertexRef {

    Long getId();

    void setId(Long id);

    Map<String, Object> getProperties();

    Object getProperty(String key);

    /**
     * A null value removes the property.
     */
    void setProperty(String key, Object value);

    Iterable<VertexRef> getVertices(String type, Direction direction);

    Iterable<Edge> getEdges(String type, Direction direction);

    /**
     * Joins this vertex to another in memory; OUTGOING points from this vertex to the other.
     */
    Edge addEdge(String type, Direction direction, VertexRef vertex);

    @Override
    Vertex properties(Property... properties);
}
