/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;

public interface GraphProvider {

    /**
     * Inside a GraphExecutor command, the graph of its transaction; elsewhere, a graph that commits
     * each call.
     */
    Graph getGraph();

    GraphStatementBuilder getGraphStatementBuilder();
}
