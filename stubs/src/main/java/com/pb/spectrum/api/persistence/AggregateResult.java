/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

import java.util.Map;
import java.util.Set;

/**
 * One row of an aggregate query: values by result name.
 */
public class AggregateResult {

    private final Map<String, Object> values;

    public AggregateResult(Map<String, Object> values) {
        this.values = values;
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
