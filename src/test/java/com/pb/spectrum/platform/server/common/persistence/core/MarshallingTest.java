/*
 * Round-trips entities through save and find on the shared graph. Each test checks the objects
 * read back and, in places, the raw properties written to a vertex. Every id carries the prefix P,
 * which keeps these vertices apart from those other test classes write. reload saves an owner and
 * finds it again by id. stored reads the vertex straight from the graph, either the owner's own or
 * the one reached along a named outgoing edge, to show what was actually written.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import static org.junit.Assert.*;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.model.DataBean;
import com.pb.spectrum.api.persistence.model.JsonList;
import com.pb.spectrum.api.persistence.model.JsonMap;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.*;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.JsonMarshallerRegistration;

import java.io.IOException;
import java.util.*;

import org.junit.Test;

public class MarshallingTest extends GraphTestBase {

    private static final String P = "t-marshal-";

    /** Used only here, so the mixin and serializer added to the shared ObjectMapper touch no other test. */
    public static class Tagged {
        public String name;
    }

    /**
     * Once registered as a mixin for Tagged, this makes the name field serialize under the JSON
     * key "label".
     */
    public abstract static class TaggedMixin {
        @JsonProperty("label") public String name;
    }

    /**
     * ignoreUnknown lets the "by" field, which the custom serializer adds, be skipped when the
     * stored JSON is read back into a Coin.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Coin {
        public int cents;
    }

    private static Owner owner(String id) {
        Owner owner = new Owner();
        owner.id = P + id;
        return owner;
    }

    private static Owner reload(Owner owner) {
        save(owner);
        return (Owner) mapper(Owner.class).find(owner.id);
    }

    /** The stored properties of the owner's vertex, or of the vertex its edge leads to. */
    private static Map<String, Object> stored(Owner owner, String edge) {
        // Matches the owner vertex by its id. With an edge name, the match continues along that
        // outgoing edge to vertex d, and d's properties are returned instead of o's.
        Criteria criteria = Criteria.match("o", "default_Owner").vertexProperties(Property.eq("id", owner.id));
        if (edge != null) {
            criteria.relatesTo(Direction.OUTGOING, "e", edge).vertex("d");
        }
        String alias = edge == null ? "o" : "d";
        return graphProvider.getGraph().query(graphProvider.getGraphStatementBuilder().match(criteria)
                .returnValue(Results.alias(alias))).getOne(alias, Vertex.class).getProperties();
    }

    private static DataBean bean(Map<String, String> schema, Object... data) {
        Map<String, Object> values = new HashMap<>();
        // Arguments alternate key and value, so ("n", 7, "l", list) gives {n=7, l=list}. An odd
        // count throws ArrayIndexOutOfBoundsException at data[i + 1], and a repeated key keeps its
        // last value.
        for (int i = 0; i < data.length; i += 2) {
            values.put((String) data[i], data[i + 1]);
        }
        return new DataBean(schema, values);
    }

    private static Map<String, String> schema(String... entries) {
        Map<String, String> schema = new HashMap<>();
        // Same pairing as bean, but for type names: ("n", "tmInt") maps entry n to type tmInt, and
        // an odd count fails the same way.
        for (int i = 0; i < entries.length; i += 2) {
            schema.put(entries[i], entries[i + 1]);
        }
        return schema;
    }

    @Test
    public void simpleFieldsConverterCollectionsAndDatesReadBack() {
        Owner owner = owner("simple");
        owner.age = 42;
        owner.active = true;
        owner.secret = "abc";
        owner.scores = new HashMap<>(Map.of("a", 1, "b", 2));
        // The repeated "x" checks that a list keeps its order and duplicates, while the set below
        // keeps one of each.
        owner.tags = Arrays.asList("x", "y", "x");
        owner.nicknames = new LinkedHashSet<>(Arrays.asList("n1", "n2"));
        owner.birthday = new Date("2001-02-03");
        owner.lastSeen = new DateTime("2024-05-01T10:15:30");

        Owner read = reload(owner);
        assertEquals(42, read.age);
        assertTrue(read.active);
        assertEquals("abc", read.secret);
        assertEquals(owner.scores, read.scores);
        assertEquals(owner.tags, read.tags);
        assertEquals(owner.nicknames, read.nicknames);
        assertEquals(owner.birthday, read.birthday);
        assertEquals(owner.lastSeen, read.lastSeen);
        // The vertex holds the secret reversed ("abc" becomes "cba") while the object read back
        // holds "abc", so the field's conversion runs on both write and read.
        assertEquals("cba", stored(owner, null).get("secret"));
    }

    @Test
    public void dataBeanWithRegisteredListMapAndJsonTypesReadsBack() {
        // Registers the name "tmInt" for Integer so the schema entry "n" below resolves to a type;
        // "list", "map" and "json" need no registration here.
        schemaManager.registerFieldType("tmInt", Integer.class);
        JsonList list = new JsonList();
        list.addAll(Arrays.asList("a", 2));
        JsonMap map = new JsonMap();
        map.put("k", "v");
        map.put("b", true);
        Owner owner = owner("bean");
        owner.extra = bean(schema("n", "tmInt", "l", "list", "m", "map", "j", "json"),
                "n", 7, "l", list, "m", map, "j", new ArrayList<>(List.of("q")));

        Owner read = reload(owner);
        assertEquals(owner.extra, read.extra);
        // The value classes survive the round trip, not only equal contents.
        assertTrue(read.extra.getData().get("l") instanceof JsonList);
        assertTrue(read.extra.getData().get("m") instanceof JsonMap);

        Owner refused = owner("bean-untyped");
        // "x" has a value but no schema entry, so its type is null. The save then fails with a
        // PersistenceException whose cause is IllegalArgumentException("type can not be null").
        refused.extra = bean(schema("n", "tmInt"), "n", 1, "x", 2);
        try {
            save(refused);
            fail("data without a type in the schema was saved");
        } catch (PersistenceException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            assertEquals("type can not be null", e.getCause().getMessage());
        }
        // The failed save leaves no vertex behind for that id.
        assertNull(mapper(Owner.class).find(refused.id));
    }

    @Test
    public void embeddedAndReferencedEntitiesWithSubtypeReadBack() {
        Owner owner = owner("rel");
        owner.home = new Address();
        owner.home.street = "1 Main St";
        owner.home.city = "Springfield";
        Dog rex = new Dog();
        rex.name = P + "rex";
        rex.legs = 4;
        rex.goodBoy = true;
        owner.pet = rex;
        // pets mixes a plain Animal with rex, who is also pet, so one Dog is referenced from two
        // fields.
        owner.pets = Arrays.asList(TestModel.animal(P + "cat", 3), rex);

        Owner read = reload(owner);
        assertEquals("1 Main St", read.home.street);
        assertEquals("Springfield", read.home.city);
        assertTrue(read.pet instanceof Dog);
        assertEquals(P + "rex", read.pet.name);
        assertEquals(4, read.pet.legs);
        assertTrue(((Dog) read.pet).goodBoy);
        assertEquals(2, read.pets.size());
        // Pets are keyed by name because the test does not rely on the order of the list read
        // back.
        Map<String, Animal> pets = new HashMap<>();
        read.pets.forEach(pet -> pets.put(pet.name, pet));
        assertEquals(3, pets.get(P + "cat").legs);
        assertFalse(pets.get(P + "cat") instanceof Dog);
        assertTrue(((Dog) pets.get(P + "rex")).goodBoy);
    }

    @Test
    public void jsonMarshallerRegistrationChangesStoredJson() {
        JsonMarshallerRegistration registration = new JsonMarshallerRegistration();
        // The registration works on the context's "objectMapper" bean, so its effect reaches the
        // mapper that persists entities.
        registration.setObjectMapper(context.getBean("objectMapper", ObjectMapper.class));
        registration.setMixinClasses(Collections.singletonMap(Tagged.class, TaggedMixin.class));
        registration.setSerializers(Collections.<Class<?>, JsonSerializer>singletonMap(Coin.class,
                new JsonSerializer<Coin>() {
                    @Override
                    public void serialize(Coin coin, JsonGenerator generator, SerializerProvider provider)
                            throws IOException {
                        generator.writeStartObject();
                        generator.writeNumberField("cents", coin.cents);
                        generator.writeStringField("by", "serializer");
                        generator.writeEndObject();
                    }
                }));
        // start applies the mixin and serializer before the save, which is why both appear in the
        // stored JSON checked below.
        registration.start();

        Tagged tagged = new Tagged();
        tagged.name = "tag";
        Coin coin = new Coin();
        coin.cents = 125;
        Owner owner = owner("json");
        owner.extra = bean(schema("t", "json", "c", "json"), "t", tagged, "c", coin);

        Owner read = reload(owner);
        // The DataBean's data sits on the vertex that the "extra" edge leads to, not on the owner
        // vertex.
        Map<String, Object> stored = stored(owner, "extra");
        // A json value is stored as the canonical class name, a colon, then the JSON text. Here
        // the mixin has renamed name to "label" and the serializer has added "by".
        assertEquals(Tagged.class.getCanonicalName() + ":{\"label\":\"tag\"}", stored.get("t"));
        assertEquals(Coin.class.getCanonicalName() + ":{\"cents\":125,\"by\":\"serializer\"}", stored.get("c"));
        // On read, the class name prefix rebuilds Tagged and Coin, and Coin drops the unknown
        // "by".
        assertEquals("tag", ((Tagged) read.extra.getData().get("t")).name);
        assertEquals(125, ((Coin) read.extra.getData().get("c")).cents);
    }

    @Test
    public void nullValuesAndMapEntriesWithoutValueReadBackAsNull() {
        Owner owner = owner("nulls");
        owner.scores = new HashMap<>();
        // A map entry whose value is null keeps its key through the round trip, as the containsKey
        // check confirms.
        owner.scores.put("none", null);
        owner.scores.put("one", 1);
        // "absent" and "absentJson" appear in the schema with no data at all, while "n" and "j"
        // are given explicit nulls.
        owner.extra = bean(schema("n", "list", "j", "json", "absent", "map", "absentJson", "json"), "n", null, "j", null);

        Owner read = reload(owner);
        assertNull(read.secret);
        assertNull(read.tags);
        assertNull(read.birthday);
        assertNull(read.home);
        assertNull(read.pet);
        assertEquals(owner.scores, read.scores);
        assertTrue(read.scores.containsKey("none"));
        assertEquals(owner.extra.getSchema(), read.extra.getSchema());
        Map<String, Object> data = new HashMap<>();
        data.put("n", null);
        data.put("j", null);
        data.put("absent", null);
        data.put("absentJson", null);
        // After reading, the data has a null entry for every schema key, whether the value was
        // stored as null or never set.
        assertEquals(data, read.extra.getData());
    }

    @Test
    public void compositeKeyRoundTrip() {
        OrderLine line = new OrderLine();
        // OrderKey's orderNo and line fields are stored in the columns orderNo and lineNo, as
        // SchemaManagerTest checks.
        line.key = TestModel.orderKey(P + "order", 3);
        line.quantity = 5;
        save(line);

        OrderLine read = (OrderLine) mapper(OrderLine.class).find(TestModel.orderKey(P + "order", 3));
        assertEquals(P + "order", read.key.orderNo);
        assertEquals(3, read.key.line);
        assertEquals(5, read.quantity);
        assertNull(mapper(OrderLine.class).find(TestModel.orderKey(P + "order", 4)));
    }

    @Test
    public void cycleBackToRootReadsBackAsSameInstance() {
        Owner owner = owner("cycle");
        owner.age = 9;
        // The owner is its own friend. Read back, friend is the very same instance as the root, so
        // the mapper resolves the revisit instead of recursing.
        owner.friend = owner;

        Owner read = reload(owner);
        assertSame(read, read.friend);
        assertEquals(9, read.age);

        // A cycle that does not pass through the root: b and c are friends of each other.
        Owner b = owner("cycle-b");
        Owner c = owner("cycle-c");
        b.friend = c;
        c.friend = b;
        owner.friend = b;
        // Saves owner again, now pointing at b, where b and c point at each other.
        // readB.friend.friend must be readB itself, not a second copy.
        Owner readB = reload(owner).friend;
        assertEquals(c.id, readB.friend.id);
        assertSame(readB, readB.friend.friend);
    }
}
