/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A vertex made in memory by the factory (its edges are the ones added to it), or read from the
 * database (its edges are the stored ones, in the order they were created).
 */
public class Neo4jVertex implements Vertex {

    private final Neo4jGraphProvider provider;
    private Long id;
    private final Set<String> labels = new LinkedHashSet<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<Edge> edges = new ArrayList<>();

    Neo4jVertex(String... labels) {
        this.provider = null;
        this.labels.addAll(Arrays.asList(labels));
    }

    Neo4jVertex(Neo4jGraphProvider provider, Long id, Collection<String> labels, Map<String, Object> properties) {
        this.provider = provider;
        this.id = id;
        this.labels.addAll(labels);
        this.properties.putAll(properties);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Set<String> getLabels() {
        return labels;
    }

    @Override
    public Map<String, Object> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public Vertex properties(Property... properties) {
        for (Property property : properties) {
            setProperty(property.getKey(), property.getValue());
        }
        return this;
    }

    @Override
    public Iterable<VertexRef> getVertices(String type, Direction direction) {
        List<VertexRef> vertices = new ArrayList<>();
        if (provider != null) {
            for (Map<String, Object> row : query("m", type, direction)) {
                vertices.add((VertexRef) row.get("m"));
            }
            return vertices;
        }
        for (Edge edge : edges) {
            if (type == null || type.equals(edge.getType())) {
                if (edge.getFrom() == this && direction != Direction.INCOMING) {
                    vertices.add(edge.getTo());
                } else if (edge.getTo() == this && direction != Direction.OUTGOING) {
                    vertices.add(edge.getFrom());
                }
            }
        }
        return vertices;
    }

    @Override
    public Iterable<Edge> getEdges(String type, Direction direction) {
        List<Edge> found = new ArrayList<>();
        if (provider != null) {
            for (Map<String, Object> row : query("e", type, direction)) {
                found.add((Edge) row.get("e"));
            }
            return found;
        }
        for (Edge edge : edges) {
            if ((type == null || type.equals(edge.getType()))
                    && (edge.getFrom() == this && direction != Direction.INCOMING
                    || edge.getTo() == this && direction != Direction.OUTGOING)) {
                found.add(edge);
            }
        }
        return found;
    }

    /**
     * Records an edge in memory: OUTGOING from this vertex to the other, INCOMING the other way.
     */
    @Override
    public Edge addEdge(String type, Direction direction, VertexRef vertex) {
        Edge edge = direction == Direction.INCOMING
                ? new Neo4jEdge(type, vertex, this, new LinkedHashMap<>())
                : new Neo4jEdge(type, this, vertex, new LinkedHashMap<>());
        edges.add(edge);
        return edge;
    }

    /**
     * The stored edges of this vertex (alias "e") and their far vertices (alias "m"), in the order
     * the edges were created.
     */
    private List<Map<String, Object>> query(String column, String type, Direction direction) {
        String edge = "e" + (type == null ? "" : ":" + Neo4jGraph.quote(type));
        String pattern = direction == Direction.OUTGOING ? "-[" + edge + "]->"
                : direction == Direction.INCOMING ? "<-[" + edge + "]-" : "-[" + edge + "]-";
        String text = "MATCH (n)" + pattern + "(m) WHERE id(n) = $id RETURN " + column + " ORDER BY id(e)";
        Map<String, Object> parameters = Collections.singletonMap("id", id);
        return provider.getGraph().query(new GraphStatement() {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public Map<String, Object> getParameters() {
                return parameters;
            }
        }).getRows();
    }

    /**
     * Stored vertices are equal when their ids are; in-memory ones only to themselves.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (provider == null || !(other instanceof Neo4jVertex)) {
            return false;
        }
        Neo4jVertex vertex = (Neo4jVertex) other;
        return vertex.provider != null && id.equals(vertex.id);
    }

    @Override
    public int hashCode() {
        return provider == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(");
        for (String label : labels) {
            text.append(":").append(label);
        }
        return text.append(" #").append(id).append(" ").append(properties).append(")").toString();
    }
}
