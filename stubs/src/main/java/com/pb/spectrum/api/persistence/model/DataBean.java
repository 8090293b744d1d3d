/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.model;

import java.util.Map;
import java.util.Objects;

/**
 * Named values with a schema giving each name a field type.
 */
public class DataBean {

    private final Map<String, String> schema;
    private final Map<String, Object> data;

    public DataBean(Map<String, String> schema, Map<String, Object> data) {
        this.schema = schema;
        this.data = data;
    }

    public Map<String, String> getSchema() {
        return schema;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataBean && Objects.equals(schema, ((DataBean) o).schema)
                && Objects.equals(data, ((DataBean) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, data);
    }

    @Override
    public String toString() {
        return "DataBean" + data;
    }
}
