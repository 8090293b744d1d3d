/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

public interface Graph {

    /**
     * Creates a vertex that has no id (and sets its id), or replaces the properties and labels of
     * the stored vertex with its id. Edges are not saved here.
     */
    void save(Vertex vertex);

    /**
     * Joins two stored vertices.
     */
    void save(Edge edge);

    GraphResult query(GraphStatement statement);
}
