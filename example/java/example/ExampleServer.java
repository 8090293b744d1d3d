/*
 * Drives the persistence library end to end from a Spring context built from two XML files. It
 * creates the default schema, registers Person and Company there and builds their mappers. It then
 * persists seeds and new entities through the graph executor, reads them back by key, by select
 * and by aggregate, relates people, and prints each result. It ends by asking for a mapper in a
 * schema where nothing was registered.
 */
package example;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.AggregateSelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Plays the server that uses the library: wires it with the stand-in graph provider, registers
 * entity types, saves, finds, queries and relates entities, and prints what comes back.
 */
public class ExampleServer {

    private static final String SCHEMA = "default";

    public static void main(String[] args) {
        // Try-with-resources closes the context when the block ends, normally or by exception.
        try (ClassPathXmlApplicationContext context =
                     new ClassPathXmlApplicationContext("persistence-core.xml", "graph-provider.xml")) {
            SchemaManager schemaManager = context.getBean(SchemaManager.class);
            EntityMapperFactory mapperFactory = context.getBean(EntityMapperFactory.class);
            GraphExecutor executor = context.getBean("graphExecutor", GraphExecutor.class);
            RelationshipManager relationships = context.getBean(RelationshipManager.class);

            schemaManager.generateSchema(SCHEMA);
            schemaManager.registerEntity(SCHEMA, Person.class);
            schemaManager.registerEntity(SCHEMA, Company.class);
            System.out.println("Graph schemas: " + schemaManager.listGraphSchemas());

            EntityMapper people = mapperFactory.createEntityMapper(SCHEMA, Person.class);
            EntityMapper companies = mapperFactory.createEntityMapper(SCHEMA, Company.class);

            List<?> seeds = schemaManager.loadSeedData(Person.class);
            for (Object seed : seeds) {
                // Each seed is written by its own command: the mapper only builds the command, and
                // the executor runs it.
                executor.execute(people.createPersistCommand(SCHEMA, seed));
            }
            System.out.println("Seeded: " + seeds);

            Person grace = new Person("Grace", 85, Arrays.asList("compilers"), new Address("Arlington", "Virginia"));
            executor.execute(people.createPersistCommand(SCHEMA, grace));
            // The same keyed object is persisted a second time after its age goes from 85 to 86,
            // so the second command meets a key that is already stored.
            grace.setAge(86);
            executor.execute(people.createPersistCommand(SCHEMA, grace));
            // The cast types the list as List<Person>, as the Company constructor needs.
            // seeds.get(0) fails when no seed was loaded.
            executor.execute(companies.createPersistCommand(SCHEMA,
                    new Company("Engines Ltd", Arrays.asList((Person) seeds.get(0), grace))));

            System.out.println("find Grace: " + people.find("Grace"));
            System.out.println("find Nobody: " + people.find("Nobody"));
            System.out.println("find Engines Ltd: " + companies.find("Engines Ltd"));
            System.out.println("keys: " + people.listKeys());

            // The where map pairs a field name with the value it must equal, here age 41.
            List<Object> aged41 = people.createQuery(
                    new SelectStatement(SCHEMA, Person.class, Collections.singletonMap("age", 41))).execute().asList();
            System.out.println("age 41: " + aged41);

            // An empty where map filters nothing. COUNT with a null field counts the matched rows,
            // AVG averages the age field, and each comes back under the name given last.
            AggregateSelectStatement stats = new AggregateSelectStatement(SCHEMA, Person.class, Collections.emptyMap())
                    .aggregate(AggregateSelect.Function.COUNT, null, "people")
                    .aggregate(AggregateSelect.Function.AVG, "age", "averageAge");
            List<AggregateResult> rows = people.<AggregateResult>createQuery(stats).execute().asList();
            System.out.println("stats: " + rows);

            relationships.relate(Person.class, "Ada", "KNOWS", Person.class, "Alan");
            relationships.relate(grace, "KNOWS", seeds.get(0));
            System.out.println("Ada knows: " + relationships.findRelated(Person.class, "Ada", "KNOWS", Person.class).asList());
            // The label argument is the schema, an underscore and the type name, as GraphUtil
            // builds it: "default" and "Person" give "default_Person".
            System.out.println("people Ada is linked to by KNOWS: " + relationships.countRelated(seeds.get(0), "KNOWS", "default_Person"));

            try {
                // Person was registered only under the default schema. A PersistenceException from
                // this mapper or its command is printed and the run goes on; any other exception
                // leaves the block.
                mapperFactory.createEntityMapper("other", Person.class).createPersistCommand("other", seeds.get(0));
            } catch (PersistenceException e) {
                System.out.println("refused: " + e.getMessage());
            }
        }
    }
}
