package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.AggregateSelect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A select that returns aggregate values (count, sum, min, max, avg) instead of entities.
 */
public class AggregateSelectStatement extends SelectStatement implements AggregateSelect {

    /**
     * getAggregates returns this list itself, so callers see aggregates added later.
     */
    private List<Aggregate> aggregates = new ArrayList<>();

    public AggregateSelectStatement(String schema, Class<?> entityClass, Map<String, Object> where) {
        super(schema, entityClass, where);
    }

    /**
     * Adds one aggregate returned under the given name; a null fieldName with COUNT counts the
     * matched rows.
     */
    public AggregateSelectStatement aggregate(Function function, String fieldName, String name) {
        // Names are not checked for duplicates here.
        aggregates.add(new Aggregate(function, fieldName, name));
        return this;
    }

    @Override
    public List<Aggregate> getAggregates() {
        return aggregates;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Aggregate aggregate : aggregates) {
            // Two aggregates give "COUNT(*) as n, SUM(legs) as total"; the first entry gets no
            // separator.
            text.append(text.length() == 0 ? "" : ", ").append(aggregate.getFunction()).append('(')
                    .append(aggregate.getFieldName() == null ? "*" : aggregate.getFieldName()).append(") as ")
                    .append(aggregate.getName());
        }
        return super.toString() + " aggregates=[" + text + ']';
    }
}
