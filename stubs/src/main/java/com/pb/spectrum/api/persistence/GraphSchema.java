/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

import java.util.List;
import java.util.Objects;

/**
 * A stored type: its label and its key columns.
 */
public class GraphSchema {

    private final String label;
    private final List<String> keys;

    public GraphSchema(String label, List<String> keys) {
        this.label = label;
        this.keys = keys;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphSchema && Objects.equals(label, ((GraphSchema) o).label)
                && Objects.equals(keys, ((GraphSchema) o).keys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, keys);
    }

    @Override
    public String toString() {
        return label + keys;
    }
}
