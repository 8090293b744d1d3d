/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;
import org.neo4j.graphdb.Transaction;

/**
 * Runs a command in one transaction: commits, or rolls back and rethrows. A command run while
 * another runs on the same thread joins its transaction.
 */
public class Neo4jGraphExecutor implements GraphExecutor, GraphTransactionFactory {

    private Neo4jGraphProvider graphProvider;

    public void setGraphProvider(Neo4jGraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    @Override
    public void execute(Command command) {
        Neo4jGraph running = graphProvider.getCurrentGraph();
        if (running != null) {
            command.execute(running);
            return;
        }
        try (Transaction transaction = graphProvider.getDatabase().beginTx()) {
            try {
                Neo4jGraph graph = new Neo4jGraph(graphProvider, transaction);
                graphProvider.setCurrentGraph(graph);
                command.execute(graph);
            } catch (RuntimeException | Error e) {
                transaction.rollback();
                throw e;
            } finally {
                graphProvider.setCurrentGraph(null);
            }
            transaction.commit();
        }
    }
}
