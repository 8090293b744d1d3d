/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.List;
import java.util.Map;

/**
 * A select of aggregate values over the entities of one class that match the where values.
 */
public interface AggregateSelect {

    enum Function { COUNT, SUM, MIN, MAX, AVG }

    /**
     * One aggregate: the function over a field (none for a count of rows), under a result name.
     */
    class Aggregate {
        private final Function function;
        private final String fieldName;
        private final String name;

        public Aggregate(Function function, String fieldName, String name) {
            this.function = function;
            this.fieldName = fieldName;
            this.name = name;
        }

        public Function getFunction() {
            return function;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getName() {
            return name;
        }
    }

    String getSchema();

    Class<?> getEntityClass();

    Map<String, Object> getWhere();

    List<Aggregate> getAggregates();
}
