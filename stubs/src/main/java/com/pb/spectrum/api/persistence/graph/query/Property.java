/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

/**
 * A property that a vertex pattern matches on, or that a SET clause writes.
 */
public class Property {

    private final String key;
    private final Object value;

    private Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static Property eq(String key, Object value) {
        return new Property(key, value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Adds the value as a new parameter and returns its name, such as "$p0".
     */
    static String parameter(Object value, Map<String, Object> parameters) {
        String name = "p" + parameters.size();
        parameters.put(name, value);
        return "$" + name;
    }

    static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
