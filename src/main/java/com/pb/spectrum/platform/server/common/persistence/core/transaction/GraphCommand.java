/*
 * Wraps a raw graph statement as a command, so it can run alongside entity commands without going
 * through an entity persister.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;

/**
 * Runs one graph statement when run against a graph; its result is dropped.
 */
public class GraphCommand implements Command {

    private GraphStatement graphStatement;

    public GraphCommand(GraphStatement graphStatement) {
        this.graphStatement = graphStatement;
    }

    public void execute(Graph graph) {
        // The query result is ignored, so only the statement's effect on the graph matters.
        graph.query(graphStatement);
    }

    @Override
    public String toString() {
        return "GraphCommand{graphStatement=" + graphStatement + '}';
    }
}
