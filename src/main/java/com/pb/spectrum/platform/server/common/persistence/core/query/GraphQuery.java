package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query that runs a graph statement and reads the first vertex of each row into an entity.
 */
public class GraphQuery<T> implements Query<T> {

    private GraphStatement graphStatement;
    private EntityPersister entityPersister;
    private GraphProvider graphProvider;

    public GraphQuery(GraphStatement graphStatement, EntityPersister entityPersister, GraphProvider graphProvider) {
        this.graphStatement = graphStatement;
        this.entityPersister = entityPersister;
        this.graphProvider = graphProvider;
    }

    /**
     * Rows without a vertex value are skipped. Entities are read when the query runs, so the
     * result set is a plain list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ResultSet<T> execute() {
        // One graph instance serves both for the query and for reading each vertex.
        Graph graph = graphProvider.getGraph();
        List<T> entities = new ArrayList<>();
        for (Map<String, Object> row : graph.query(graphStatement).getRows()) {
            // Only the first vertex in a row is read, in the row map's iteration order; other
            // columns are ignored.
            for (Object value : row.values()) {
                if (value instanceof Vertex) {
                    // Unchecked cast: if the persister's entity class does not match T, callers
                    // get a ClassCastException later.
                    entities.add((T) entityPersister.read((Vertex) value, graph));
                    break;
                }
            }
        }
        return () -> entities;
    }
}
