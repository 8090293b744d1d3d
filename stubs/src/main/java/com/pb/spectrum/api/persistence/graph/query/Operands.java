/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

public final class Operands {

    private Operands() {
    }

    public static Operand field(String alias, String name) {
        return parameters -> Property.quote(alias) + "." + Property.quote(name);
    }

    public static Operand value(Object value) {
        return parameters -> Property.parameter(value, parameters);
    }
}
