/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

public final class Results {

    private Results() {
    }

    public static Result alias(String alias) {
        return new Result(Property.quote(alias), alias);
    }

    /**
     * A property of an alias, returned under the column "alias.name".
     */
    public static Result field(String alias, String name) {
        return new Result(Property.quote(alias) + "." + Property.quote(name), alias + "." + name);
    }

    public static Result count() {
        return new Result("count(*)", "count");
    }

    /**
     * An aggregate function (count, sum, min, max, avg) over a property of an alias.
     */
    public static Result aggregate(String function, String alias, String name) {
        if (!function.matches("(?i)count|sum|min|max|avg")) {
            throw new IllegalArgumentException("Unknown aggregate function: " + function);
        }
        return new Result(function + "(" + Property.quote(alias) + "." + Property.quote(name) + ")", function);
    }
}
