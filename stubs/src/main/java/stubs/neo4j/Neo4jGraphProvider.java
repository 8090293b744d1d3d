/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * An embedded Neo4j database in the folder given by the directory setting, or in a new temporary
 * folder (deleted at stop) when it is not set.
 */
public class Neo4jGraphProvider implements GraphProvider {

    private final ThreadLocal<Neo4jGraph> currentGraph = new ThreadLocal<>();

    private String directory;
    private Path home;
    private boolean temporary;
    private DatabaseManagementService managementService;
    private GraphDatabaseService database;

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void start() throws IOException {
        temporary = directory == null || directory.isEmpty();
        home = temporary ? Files.createTempDirectory("graph-provider") : Paths.get(directory);
        managementService = new DatabaseManagementServiceBuilder(home)
                .setConfig(GraphDatabaseSettings.pagecache_memory, 8L * 1024 * 1024)
                .setConfig(GraphDatabaseSettings.preallocate_logical_logs, false)
                .setConfig(BoltConnector.enabled, false)
                .setConfig(HttpConnector.enabled, false)
                .build();
        database = managementService.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
    }

    public void stop() throws IOException {
        if (managementService != null) {
            managementService.shutdown();
            managementService = null;
            database = null;
        }
        if (temporary && home != null) {
            try (Stream<Path> paths = Files.walk(home)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            home = null;
        }
    }

    /**
     * Inside a command run by the executor on this thread, the graph of its transaction; elsewhere
     * a graph that runs each call in its own transaction.
     */
    @Override
    public Graph getGraph() {
        Neo4jGraph graph = currentGraph.get();
        return graph != null ? graph : new Neo4jGraph(this, null);
    }

    @Override
    public GraphStatementBuilder getGraphStatementBuilder() {
        return new GraphStatementBuilder();
    }

    GraphDatabaseService getDatabase() {
        if (database == null) {
            throw new IllegalStateException("The graph provider is not started");
        }
        return database;
    }

    Neo4jGraph getCurrentGraph() {
        return currentGraph.get();
    }

    void setCurrentGraph(Neo4jGraph graph) {
        if (graph == null) {
            currentGraph.remove();
        } else {
            currentGraph.set(graph);
        }
    }
}
