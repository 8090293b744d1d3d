/*
 * Integration tests of EntityMapper against the graph set up by GraphTestBase. They cover
 * persisting, finding, reading raw vertices, removing, bulk and batch updates, selects,
 * aggregates, raw graph statements and key listing. Each test tags its data with its own tm- names
 * and leg counts or ages, and counts only by those values, so data left by other tests does not
 * change the expected numbers. Two tests check refusals: a type that is not registered with the
 * schema, and a statement that names a field the entity does not have.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import static org.junit.Assert.*;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.*;
import com.pb.spectrum.api.persistence.query.AggregateSelect.Function;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.Address;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.Animal;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.OrderKey;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.OrderLine;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.Owner;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class EntityMapperTest extends GraphTestBase {

    /**
     * Annotated as a NodeEntity but used only to show that find is refused for a type not
     * registered with the schema.
     */
    @NodeEntity(name = "TmStray")
    public static class Stray {
        @Id @Property public String code;
    }

    private static Map<String, Object> where(String field, Object value) {
        return Collections.singletonMap(field, value);
    }

    /**
     * When a street is given, the home address also gets city tm-city, which is the value count
     * searches for to find address vertices.
     */
    private static Owner owner(String id, int age, String street) {
        Owner owner = new Owner();
        owner.id = id;
        owner.age = age;
        if (street != null) {
            owner.home = new Address();
            owner.home.street = street;
            owner.home.city = "tm-city";
        }
        return owner;
    }

    /**
     * Counts the vertices of a label whose field holds a value only this test uses.
     */
    private static long count(String label, String field, Object value) {
        // Counts across the whole label, so the value searched for must be one that no other test
        // stores.
        return graphProvider.getGraph().query(graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("n", label))
                .where(Operators.eq(Operands.field("n", field), Operands.value(value)))
                .returnValue(Results.count().as("count"))).getOne("count", Long.class);
    }

    /**
     * Counts animals by their legs field, so each test chooses leg numbers that no other test
     * uses.
     */
    private static long animals(int legs) {
        return count("default_Animal", "legs", legs);
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("expected refusal");
        } catch (PersistenceException e) {
            // Only refusals carrying this message pass. A PersistenceException with any other
            // message fails the assertion and shows that message, and other exception types
            // propagate.
            assertTrue(e.getMessage(), e.getMessage().contains("Type has not been registered with schema"));
        }
    }

    @Test
    public void mapperRefusesTypeNotRegisteredInSchema() {
        EntityMapperFactory factory = context.getBean(EntityMapperFactory.class);
        // Creating a mapper for a schema where Animal was never registered succeeds; the refusal
        // comes only when a command, query or find is built.
        EntityMapper mapper = factory.createEntityMapper("unregistered", Animal.class);
        String s = "unregistered";
        Map<String, Object> w = where("name", "tm-x");
        assertRefused(() -> mapper.createPersistCommand(s, TestModel.animal("tm-x", 1)));
        assertRefused(() -> mapper.createRemoveCommand(s, Animal.class, "tm-x"));
        assertRefused(() -> mapper.createRemoveCommand(s, new DeleteStatement(s, Animal.class, w)));
        UpdateStatement update = new UpdateStatement(s, Animal.class, w, where("legs", 2));
        assertRefused(() -> mapper.createUpdateCommand(s, update));
        assertRefused(() -> mapper.createUpdateCommand(s, Arrays.asList(update)));
        assertRefused(() -> mapper.createQuery(new SelectStatement(s, Animal.class, w)));
        // Here the schema is the registered one, but Stray is not one of its types, so find is
        // refused as well.
        assertRefused(() -> factory.createEntityMapper(SCHEMA, Stray.class).find("tm-x"));
    }

    @Test
    public void persistTwiceUpdatesAndDoesNotDouble() {
        // Counted first, so the assertions still hold if the graph already contains animals with
        // 9001 legs.
        long before = animals(9001);
        save(TestModel.animal("tm-rex", 9001));
        save(TestModel.animal("tm-tom", 9001));
        assertEquals(before + 2, animals(9001));
        Animal rex = TestModel.animal("tm-rex", 9002);
        // Saving tm-rex again with 9002 legs updates its vertex instead of adding a new one. The
        // 9001 count drops by one, from before+2 to before+1, and exactly one animal has 9002
        // legs.
        save(rex);
        assertEquals(before + 1, animals(9001));
        assertEquals(1, animals(9002));
        assertEquals(9002, ((Animal) mapper(Animal.class).find("tm-rex")).legs);

        // a referenced entity saved inside two owners stays one vertex
        Owner first = owner("tm-o1", 9003, null);
        Owner second = owner("tm-o2", 9003, null);
        first.pet = TestModel.animal("tm-shared", 9004);
        second.pet = TestModel.animal("tm-shared", 9004);
        save(first);
        save(second);
        // Saving the first owner a second time must also reuse the shared pet vertex, keeping the
        // count at one.
        save(first);
        assertEquals(1, animals(9004));
        // Reading the second owner back shows that its pet link still leads to the single shared
        // vertex.
        assertEquals("tm-shared", ((Owner) mapper(Owner.class).find("tm-o2")).pet.name);
    }

    @Test
    public void findByIdAndReadVertex() {
        save(TestModel.animal("tm-find", 9010));
        EntityMapper mapper = mapper(Animal.class);
        Animal found = (Animal) mapper.find("tm-find");
        assertEquals("tm-find", found.name);
        assertEquals(9010, found.legs);
        // A key with no matching entity gives null rather than an exception.
        assertNull(mapper.find("tm-absent"));

        // Fetches the raw vertex with a property match that bypasses the mapper, so read is tested
        // on its own.
        Vertex vertex = graphProvider.getGraph().query(graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("x", "default_Animal").vertexProperties(
                        com.pb.spectrum.api.persistence.graph.query.Property.eq("name", "tm-find")))
                .returnValue(Results.alias("x"))).getOne("x", Vertex.class);
        Animal read = mapper.read(vertex);
        assertEquals("tm-find", read.name);
        assertEquals(9010, read.legs);
    }

    @Test
    public void removeBulkDeleteBulkUpdateBatchUpdate() {
        EntityMapper mapper = mapper(Animal.class);
        for (String name : new String[]{"tm-r1", "tm-r2", "tm-r3", "tm-r4"}) {
            save(TestModel.animal(name, 9020));
        }
        // Removing by key leaves the other three animals that have 9020 legs.
        run(mapper.createRemoveCommand(SCHEMA, Animal.class, "tm-r1"));
        assertNull(mapper.find("tm-r1"));
        assertEquals(3, animals(9020));

        run(mapper.createUpdateCommand(SCHEMA,
                new UpdateStatement(SCHEMA, Animal.class, where("name", "tm-r2"), where("legs", 9021))));
        assertEquals(9021, ((Animal) mapper.find("tm-r2")).legs);
        // tm-r3 still has 9020 legs, which shows the update touched only the entity its where map
        // matched.
        assertEquals(9020, ((Animal) mapper.find("tm-r3")).legs);

        // Both statements go into one batch command, and both updates must apply.
        run(mapper.createUpdateCommand(SCHEMA, Arrays.asList(
                new UpdateStatement(SCHEMA, Animal.class, where("name", "tm-r3"), where("legs", 9022)),
                new UpdateStatement(SCHEMA, Animal.class, where("name", "tm-r4"), where("legs", 9022)))));
        assertEquals(2, animals(9022));

        // Deletes by legs, not by name: tm-r3 and tm-r4 now both have 9022 legs and are deleted,
        // while tm-r2 has 9021 and remains.
        run(mapper.createRemoveCommand(SCHEMA, new DeleteStatement(SCHEMA, Animal.class, where("legs", 9022))));
        assertEquals(0, animals(9022));
        assertNotNull(mapper.find("tm-r2"));
    }

    @Test
    public void selectAggregateAndGraphStatementQueries() {
        save(TestModel.animal("tm-q1", 9030));
        save(TestModel.animal("tm-q2", 9030));
        save(TestModel.animal("tm-q3", 9031));
        EntityMapper mapper = mapper(Animal.class);

        List<Animal> selected = mapper.<Animal>createQuery(
                new SelectStatement(SCHEMA, Animal.class, where("legs", 9030))).execute().asList();
        // Names are sorted before comparing, so the test does not depend on the order in which
        // rows come back.
        assertEquals(Arrays.asList("tm-q1", "tm-q2"),
                selected.stream().map(a -> a.name).sorted().collect(Collectors.toList()));

        List<AggregateResult> rows = mapper.<AggregateResult>createQuery(
                new AggregateSelectStatement(SCHEMA, Animal.class, where("legs", 9030))
                        .aggregate(Function.COUNT, null, "n")
                        .aggregate(Function.SUM, "legs", "total")).execute().asList();
        // Both aggregates come back in a single row, each under the name given to aggregate.
        assertEquals(1, rows.size());
        assertEquals(2L, ((Number) rows.get(0).get("n")).longValue());
        // Two animals match, each with 9030 legs, so SUM(legs) is 2 × 9030 = 18060.
        assertEquals(18060L, ((Number) rows.get(0).get("total")).longValue());

        GraphStatement statement = graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("a", "default_Animal"))
                .where(Operators.eq(Operands.field("a", "legs"), Operands.value(9031)))
                .returnValue(Results.alias("a"));
        // The raw statement returns alias a as vertices, and the query reads them into Animal
        // entities.
        List<Animal> byStatement = mapper.<Animal>createQuery(statement).execute().asList();
        assertEquals(1, byStatement.size());
        assertEquals("tm-q3", byStatement.get(0).name);
    }

    @Test
    public void listKeysSimpleAndComposite() {
        save(TestModel.animal("tm-key", 9040));
        // For a simple key, listKeys returns the id values themselves, which here are animal
        // names.
        Collection<Object> names = mapper(Animal.class).listKeys();
        assertTrue(names.contains("tm-key"));

        OrderLine line = new OrderLine();
        line.key = TestModel.orderKey("tm-order", 7);
        line.quantity = 3;
        save(line);
        // For a composite key, listKeys returns OrderKey objects holding both parts of the key.
        Collection<OrderKey> keys = mapper(OrderLine.class).listKeys();
        assertTrue(keys.stream().anyMatch(k -> "tm-order".equals(k.orderNo) && k.line == 7));
    }

    @Test
    public void embeddedVerticesDroppedOnUpdateAndRemove() {
        save(owner("tm-emb", 9050, "First St"));
        // The first save creates exactly one address vertex.
        assertEquals(1, count("default_Address", "city", "tm-city"));
        save(owner("tm-emb", 9050, "Second St"));
        // The count is still one after saving a new street, so the old embedded address is dropped
        // rather than kept beside the new one.
        assertEquals(1, count("default_Address", "city", "tm-city"));
        assertEquals("Second St", ((Owner) mapper(Owner.class).find("tm-emb")).home.street);
        run(mapper(Owner.class).createRemoveCommand(SCHEMA, Owner.class, "tm-emb"));
        // Removing the owner removes its embedded address vertex as well.
        assertEquals(0, count("default_Address", "city", "tm-city"));
    }

    @Test
    public void unknownFieldInStatementRefused() {
        EntityMapper mapper = mapper(Animal.class);
        // Animal has no field named wings, so each statement below must be refused.
        Map<String, Object> bad = where("wings", 2);
        List<Runnable> calls = Arrays.asList(
                () -> mapper.createQuery(new SelectStatement(SCHEMA, Animal.class, bad)),
                () -> mapper.createQuery(new AggregateSelectStatement(SCHEMA, Animal.class, where("legs", 1))
                        .aggregate(Function.AVG, "wings", "w")),
                () -> run(mapper.createUpdateCommand(SCHEMA,
                        new UpdateStatement(SCHEMA, Animal.class, where("name", "tm-x"), bad))),
                () -> run(mapper.createRemoveCommand(SCHEMA, new DeleteStatement(SCHEMA, Animal.class, bad))));
        for (Runnable call : calls) {
            // The select and aggregate calls never execute their queries, so they show that the
            // refusal comes when createQuery is called.
            try {
                call.run();
                fail("expected Unknown field");
            } catch (PersistenceException e) {
                // A PersistenceException with a different message fails the test, with that
                // message shown.
                assertTrue(e.getMessage(), e.getMessage().contains("Unknown field"));
            }
        }
    }
}
