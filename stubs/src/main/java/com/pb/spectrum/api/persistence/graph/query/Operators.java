/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.ArrayList;
import java.util.List;

public final class Operators {

    private Operators() {
    }

    public static Operator eq(Operand left, Operand right) {
        return parameters -> left.render(parameters) + " = " + right.render(parameters);
    }

    public static Operator and(Operator... operators) {
        return parameters -> {
            List<String> parts = new ArrayList<>();
            for (Operator operator : operators) {
                parts.add(operator.render(parameters));
            }
            return "(" + String.join(" AND ", parts) + ")";
        };
    }
}
