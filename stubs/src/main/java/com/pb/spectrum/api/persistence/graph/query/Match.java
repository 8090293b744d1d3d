/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MATCH statement; each call appends its clause, in the order of the calls.
 */
public class Match implements GraphStatement {

    private final StringBuilder text = new StringBuilder("MATCH ");
    private final Map<String, Object> parameters = new HashMap<>();

    Match(Criteria... criteria) {
        List<String> patterns = new ArrayList<>();
        for (Criteria current : criteria) {
            patterns.add(current.render(parameters));
        }
        text.append(String.join(", ", patterns));
    }

    public Match where(Operator operator) {
        text.append(" WHERE ").append(operator.render(parameters));
        return this;
    }

    public Match with(Result... results) {
        return clause(" WITH ", false, results);
    }

    /**
     * Merges an edge of the given type and properties from one alias to another.
     */
    public Match merge(String from, String edgeAlias, String to, Edge edge) {
        List<String> properties = new ArrayList<>();
        for (Map.Entry<String, Object> entry : edge.getProperties().entrySet()) {
            properties.add(Property.quote(entry.getKey()) + ": " + Property.parameter(entry.getValue(), parameters));
        }
        text.append(" MERGE (").append(Property.quote(from)).append(")-[").append(Property.quote(edgeAlias))
                .append(":").append(Property.quote(edge.getType()))
                .append(properties.isEmpty() ? "" : " {" + String.join(", ", properties) + "}")
                .append("]->(").append(Property.quote(to)).append(")");
        return this;
    }

    public Match delete(boolean detach, Result... results) {
        return clause(detach ? " DETACH DELETE " : " DELETE ", false, results);
    }

    /**
     * Sets each property on the alias; a null value removes it.
     */
    public Match set(String alias, Property... properties) {
        List<String> parts = new ArrayList<>();
        for (Property property : properties) {
            parts.add(Property.quote(alias) + "." + Property.quote(property.getKey()) + " = "
                    + Property.parameter(property.getValue(), parameters));
        }
        text.append(" SET ").append(String.join(", ", parts));
        return this;
    }

    public Match returnValue(Result... results) {
        return clause(" RETURN ", true, results);
    }

    private Match clause(String keyword, boolean named, Result... results) {
        List<String> parts = new ArrayList<>();
        for (Result result : results) {
            parts.add(named ? result.render() : result.getExpression());
        }
        text.append(keyword).append(String.join(", ", parts));
        return this;
    }

    @Override
    public String getText() {
        return text.toString();
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return text + " " + parameters;
    }
}
