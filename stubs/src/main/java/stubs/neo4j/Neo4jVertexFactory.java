/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;

/**
 * Makes vertices in memory; a graph stores them when it saves them.
 */
public class Neo4jVertexFactory implements VertexFactory {

    @Override
    public Vertex vertex(String... labels) {
        return new Neo4jVertex(labels);
    }

    @Override
    public VertexRef ref(String label) {
        return new Neo4jVertex(label);
    }
}
