/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes edges in memory; a graph stores one when it saves it.
 */
public class Neo4jEdgeFactory implements EdgeFactory {

    @Override
    public Edge edge(String type, VertexRef from, VertexRef to, Property... properties) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Property property : properties) {
            values.put(property.getKey(), property.getValue());
        }
        return new Neo4jEdge(type, from, to, values);
    }
}
