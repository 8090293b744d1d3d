/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.VertexRef;

import java.util.Map;

/**
 * A typed edge from one vertex to another, with its properties.
 */
public class Neo4jEdge implements Edge {

    private final String type;
    private final VertexRef from;
    private final VertexRef to;
    private final Map<String, Object> properties;

    Neo4jEdge(String type, VertexRef from, VertexRef to, Map<String, Object> properties) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.properties = properties;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public VertexRef getFrom() {
        return from;
    }

    @Override
    public VertexRef getTo() {
        return to;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return from + "-[:" + type + " " + properties + "]->" + to;
    }
}
