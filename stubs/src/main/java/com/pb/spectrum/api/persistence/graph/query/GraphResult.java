/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows a statement returned, each a map keyed by column name; stored vertices come back as
 * Vertex objects.
 */
public class GraphResult {

    private final List<Map<String, Object>> rows;

    public GraphResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public <T> List<T> get(String name, Class<T> type) {
        List<T> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            values.add(type.cast(row.get(name)));
        }
        return values;
    }

    /**
     * The value of the first row, or null when there is none.
     */
    public <T> T getOne(String name, Class<T> type) {
        return rows.isEmpty() ? null : type.cast(rows.get(0).get(name));
    }
}
