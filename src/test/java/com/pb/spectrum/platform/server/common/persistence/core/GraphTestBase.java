/*
 * Shares one Spring context, schema manager and graph provider across every test class that
 * extends this base. Only the first startContext call builds them; later calls reuse them. The
 * helpers chain together: an entity class gives a mapper, the mapper gives a persist command, and
 * the graph executor bean runs that command. Tests can therefore save, find and count vertices
 * without handling the wiring.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperFactory;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the wiring once for the whole test run, on one stand-in database, and registers the test
 * entity types in SCHEMA.
 */
public abstract class GraphTestBase {

    protected static final String SCHEMA = "default";

    protected static ClassPathXmlApplicationContext context;
    protected static SchemaManager schemaManager;
    protected static GraphProvider graphProvider;

    @BeforeClass
    public static synchronized void startContext() {
        // The null check together with synchronized makes setup run once per JVM, even though
        // JUnit calls this @BeforeClass method again for each subclass.
        if (context == null) {
            context = new ClassPathXmlApplicationContext("persistence-core.xml", "graph-provider.xml");
            // The context is closed by a shutdown hook because it outlives any single test class
            // and no @AfterClass closes it.
            Runtime.getRuntime().addShutdownHook(new Thread(context::close));
            schemaManager = context.getBean(SchemaManager.class);
            graphProvider = context.getBean("graphProvider", GraphProvider.class);
            // SCHEMA is generated before the loop registers the five entity types into it, so
            // every subclass starts with them present.
            schemaManager.generateSchema(SCHEMA);
            for (Class<?> type : new Class<?>[]{TestModel.Owner.class, TestModel.Address.class, TestModel.Dog.class,
                    TestModel.OrderLine.class, TestModel.Note.class}) {
                schemaManager.registerEntity(SCHEMA, type);
            }
        }
    }

    /**
     * The mapper is fetched from the factory bean on each call and is always bound to SCHEMA.
     */
    protected static EntityMapper mapper(Class<?> type) {
        return context.getBean(EntityMapperFactory.class).createEntityMapper(SCHEMA, type);
    }

    protected static void run(Command command) {
        context.getBean("graphExecutor", GraphExecutor.class).execute(command);
    }

    protected static void save(Object entity) {
        // The mapper is chosen by the runtime class, so a Dog passed here is persisted with the
        // Dog mapper, not the Animal one.
        run(mapper(entity.getClass()).createPersistCommand(SCHEMA, entity));
    }

    /**
     * Counts the stored vertices with a label.
     */
    protected static long count(String label) {
        // Matches every vertex carrying the label and returns their count under the alias "count",
        // which getOne reads back as a Long.
        return graphProvider.getGraph().query(graphProvider.getGraphStatementBuilder()
                .match(com.pb.spectrum.api.persistence.graph.query.Criteria.match("n", label))
                .returnValue(com.pb.spectrum.api.persistence.graph.query.Results.count().as("count")))
                .getOne("count", Long.class);
    }
}
