/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

/**
 * A returned expression and the column name it is returned under.
 */
public class Result {

    private final String expression;
    private final String name;

    Result(String expression, String name) {
        this.expression = expression;
        this.name = name;
    }

    public Result as(String name) {
        return new Result(expression, name);
    }

    String render() {
        return expression + " AS " + Property.quote(name);
    }

    /**
     * The bare expression, for WITH and DELETE clauses.
     */
    String getExpression() {
        return expression;
    }
}
