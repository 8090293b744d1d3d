/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A path pattern: a vertex, then any number of edges each leading to a further vertex.
 */
public class Criteria {

    private final List<Object[]> steps = new ArrayList<>();
    private List<Property> lastProperties;

    private Criteria() {
    }

    public static Criteria match(String alias, String... labels) {
        return new Criteria().vertex(alias, labels);
    }

    public Criteria vertexProperties(Property... properties) {
        lastProperties.addAll(Arrays.asList(properties));
        return this;
    }

    public Criteria relatesTo(Direction direction, String alias, String... types) {
        steps.add(new Object[]{direction, alias, types});
        return this;
    }

    public Criteria vertex(String alias, String... labels) {
        lastProperties = new ArrayList<>();
        steps.add(new Object[]{alias, labels, lastProperties});
        return this;
    }

    @SuppressWarnings("unchecked")
    String render(Map<String, Object> parameters) {
        StringBuilder text = new StringBuilder();
        for (Object[] step : steps) {
            if (step[0] instanceof Direction) {
                Direction direction = (Direction) step[0];
                StringBuilder edge = new StringBuilder(Property.quote((String) step[1]));
                String[] types = (String[]) step[2];
                for (int i = 0; i < types.length; i++) {
                    edge.append(i == 0 ? ":" : "|").append(Property.quote(types[i]));
                }
                text.append(direction == Direction.INCOMING ? "<-[" : "-[").append(edge)
                        .append(direction == Direction.OUTGOING ? "]->" : "]-");
            } else {
                text.append("(").append(Property.quote((String) step[0]));
                for (String label : (String[]) step[1]) {
                    text.append(":").append(Property.quote(label));
                }
                List<String> properties = new ArrayList<>();
                for (Property property : (List<Property>) step[2]) {
                    properties.add(Property.quote(property.getKey()) + ": "
                            + Property.parameter(property.getValue(), parameters));
                }
                if (!properties.isEmpty()) {
                    text.append(" {").append(String.join(", ", properties)).append("}");
                }
                text.append(")");
            }
        }
        return text.toString();
    }
}
