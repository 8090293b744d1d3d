/*
 * Runs one graph statement on the provider's current graph and wraps each returned row in an
 * AggregateResult. The results are returned as a result set over a list that is built when execute
 * is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A query that runs a graph statement and gives one AggregateResult per returned row, keyed by
 * column name.
 */
public class GraphAggregateQuery<K> implements Query<AggregateResult> {

    private GraphStatement graphStatement;
    private GraphProvider graphProvider;

    public GraphAggregateQuery(GraphStatement graphStatement, GraphProvider graphProvider) {
        this.graphStatement = graphStatement;
        this.graphProvider = graphProvider;
    }

    @Override
    public ResultSet<AggregateResult> execute() {
        // Rows are read eagerly, so each call to execute runs the statement again and builds a new
        // list.
        List<AggregateResult> results = graphProvider.getGraph().query(graphStatement).getRows().stream()
                .map(AggregateResult::new)
                .collect(Collectors.toList());
        // The lambda returns the same list each time the result set is asked for it.
        return () -> results;
    }
}
