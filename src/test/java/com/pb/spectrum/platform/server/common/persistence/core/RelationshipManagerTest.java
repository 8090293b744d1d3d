/*
 * Exercises the RelationshipManager bean: relate, unrelate, findRelated and countRelated.
 * Endpoints are addressed by class plus key, by the entity itself, or by vertex label plus
 * property. Each test saves its own Animal and OrderLine vertices, named with "rel-" plus a
 * test-specific letter, and uses its own edge type, so tests sharing the graph do not see each
 * other's edges. Results are checked with direct graph queries: edges lists the "since" value of
 * each matching edge, and out counts the outgoing edges between two entities.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.Animal;
import com.pb.spectrum.platform.server.common.persistence.core.TestModel.OrderLine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.pb.spectrum.platform.server.common.persistence.core.TestModel.animal;
import static com.pb.spectrum.platform.server.common.persistence.core.TestModel.orderKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RelationshipManagerTest extends GraphTestBase {

    /**
     * Vertex label of Animal in SCHEMA, used by the overloads that address a vertex by label and
     * property.
     */
    private static final String ANIMAL = "default_Animal";
    private static RelationshipManager manager;

    @BeforeClass
    public static void lookUp() {
        manager = context.getBean("relationshipManager", RelationshipManager.class);
    }

    private static Animal pet(String name) {
        // Every pet has 4 legs and is saved before being returned, so its vertex exists for the
        // manager to find.
        Animal animal = animal("rel-" + name, 4);
        save(animal);
        return animal;
    }

    private static OrderLine line(String orderNo, int line) {
        OrderLine orderLine = new OrderLine();
        orderLine.key = orderKey("rel-" + orderNo, line);
        // Quantity 7 is checked later, in findRelated, when the line is read back through a
        // relationship.
        orderLine.quantity = 7;
        save(orderLine);
        return orderLine;
    }

    /**
     * Builds the match properties for an entity's vertex: an Animal by its name, anything else by
     * the OrderLine columns orderNo and lineNo. A type that is neither throws ClassCastException.
     */
    private static Property[] key(Object entity) {
        if (entity instanceof Animal) {
            return new Property[]{Property.eq("name", ((Animal) entity).name)};
        }
        TestModel.OrderKey key = ((OrderLine) entity).key;
        return new Property[]{Property.eq("orderNo", key.orderNo), Property.eq("lineNo", key.line)};
    }

    /**
     * The "since" value of each edge of the type from one vertex to another (to any when no to).
     */
    private static List<Object> edges(Direction direction, Object from, String type, Property... to) {
        // The result has one entry per matching edge, null where the edge has no "since". Its size
        // therefore counts edges even when none carry the property.
        return graphProvider.getGraph().query(graphProvider.getGraphStatementBuilder().match(
                Criteria.match("a").vertexProperties(key(from))
                        .relatesTo(direction, "e", type).vertex("b").vertexProperties(to))
                .returnValue(Results.field("e", "since"))).get("e.since", Object.class);
    }

    private static int out(Object from, String type, Object to) {
        // Counts outgoing edges of the type from one entity's vertex to the other's, so 0 means no
        // edge and 2 would mean a duplicate.
        return edges(Direction.OUTGOING, from, type, key(to)).size();
    }

    @Test
    public void relateByClassAndKeyAndByEntitiesMergesOneEdge() {
        Animal a1 = pet("a1"), a2 = pet("a2"), a3 = pet("a3");
        OrderLine l1 = line("oa", 1), l2 = line("oa", 2);
        manager.relate(Animal.class, a1.name, "R_LIKES", Animal.class, a2.name);
        // Relating the same pair twice still leaves a single edge, with no "since".
        manager.relate(Animal.class, a1.name, "R_LIKES", Animal.class, a2.name);
        assertEquals(Collections.singletonList(null), edges(Direction.OUTGOING, a1, "R_LIKES", key(a2)));
        manager.relate(a1, "R_LIKES", a3, new RelationshipProperty("since", 2020));
        manager.relate(a1, "R_LIKES", a3, new RelationshipProperty("since", 2020));
        // A "since" of 2020 passed as an int is read back from the graph as the Long 2020L.
        assertEquals(Collections.singletonList(2020L), edges(Direction.OUTGOING, a1, "R_LIKES", key(a3)));
        // relate creates a directed edge only, with nothing from a2 back to a1.
        assertEquals(0, out(a2, "R_LIKES", a1));
        // composite key: only the line with both columns equal is joined
        manager.relate(Animal.class, a1.name, "R_ORDER", OrderLine.class, l1.key);
        manager.relate(l2, "R_ORDER", a2);
        // l1 and l2 share the order number "rel-oa" and differ only in line. The zeros show that
        // each relate joined just the line matching both key columns.
        assertEquals(Arrays.asList(1, 0, 1, 0),
                Arrays.asList(out(a1, "R_ORDER", l1), out(a1, "R_ORDER", l2), out(l2, "R_ORDER", a2),
                        out(l1, "R_ORDER", a2)));
        // a missing vertex creates nothing
        manager.relate(Animal.class, "rel-a-none", "R_LIKES", Animal.class, a2.name);
        // This animal is never saved; it is built only so key() can produce the name to query by.
        assertEquals(0, edges(Direction.OUTGOING, animal("rel-a-none", 0), "R_LIKES").size());
    }

    @Test
    public void relateByLabelAndEntity() {
        Animal b1 = pet("b1"), b2 = pet("b2");
        OrderLine l1 = line("ob", 1), l2 = line("ob", 2);
        // The (Object) cast only steers which relate overload the compiler binds.
        manager.relate(ANIMAL, "name", (Object) b1.name, "R_SEES", b2, new RelationshipProperty("since", "x"));
        manager.relate(b2, "R_SEES", ANIMAL, "name", b1.name);
        // A String "since" is stored and read back unchanged.
        assertEquals(Collections.singletonList("x"), edges(Direction.OUTGOING, b1, "R_SEES", key(b2)));
        assertEquals(1, out(b2, "R_SEES", b1));
        manager.relate(ANIMAL, "name", (Object) b1.name, "R_SEES", l1);
        manager.relate(l2, "R_SEES", ANIMAL, "name", b2.name);
        assertEquals(Arrays.asList(1, 0, 1, 0),
                Arrays.asList(out(b1, "R_SEES", l1), out(b1, "R_SEES", l2), out(l2, "R_SEES", b2),
                        out(l1, "R_SEES", b2)));
        // missing vertex on either side: nothing
        Animal unsaved = animal("rel-b-unsaved", 1);
        // Each of these four calls has one missing end, either a name with no vertex or an entity
        // never saved, and none adds an edge.
        manager.relate(ANIMAL, "name", (Object) "rel-b-none", "R_SEES", b2);
        manager.relate(ANIMAL, "name", (Object) b1.name, "R_SEES", unsaved);
        manager.relate(b1, "R_SEES", ANIMAL, "name", "rel-b-none");
        manager.relate(unsaved, "R_SEES", ANIMAL, "name", b2.name);
        // b1 keeps only its edges to b2 and l1, and b2 only its incoming edges from b1 and l2.
        assertEquals(2, edges(Direction.OUTGOING, b1, "R_SEES").size());
        assertEquals(2, edges(Direction.INCOMING, b2, "R_SEES").size());
    }

    @Test
    public void unrelateByKeyAndEntitiesOutgoingOnly() {
        Animal c1 = pet("c1"), c2 = pet("c2");
        OrderLine l1 = line("oc", 1), l2 = line("oc", 2);
        manager.relate(c1, "R_X", c2);
        manager.relate(c2, "R_X", c1);
        // Removes only c1 to c2; the reverse edge c2 to c1 survives.
        manager.unrelate(Animal.class, c1.name, "R_X", Animal.class, c2.name);
        assertEquals(Arrays.asList(0, 1),
                Arrays.asList(out(c1, "R_X", c2), out(c2, "R_X", c1)));
        manager.unrelate(c2, "R_X", c1);
        assertEquals(0, out(c2, "R_X", c1));
        // composite key: the other line of the same order keeps its edge
        manager.relate(c1, "R_X", l1);
        manager.relate(c1, "R_X", l2);
        // Unrelating by the composite key of l1 leaves c1's edge to l2, which shares the order
        // number.
        manager.unrelate(Animal.class, c1.name, "R_X", OrderLine.class, l1.key);
        assertEquals(Arrays.asList(0, 1),
                Arrays.asList(out(c1, "R_X", l1), out(c1, "R_X", l2)));
        manager.unrelate(c1, "R_X", l2);
        assertEquals(0, edges(Direction.OUTGOING, c1, "R_X").size());
    }

    @Test
    public void unrelateByDirection() {
        Animal d1 = pet("d1"), d2 = pet("d2"), d3 = pet("d3");
        manager.relate(d1, "R_D", d2);
        manager.relate(d3, "R_D", d1);
        // With no direction given, only d1's outgoing edge is removed; the incoming one from d3
        // stays.
        manager.unrelate(d1, "R_D");
        assertEquals(Arrays.asList(0, 1), Arrays.asList(out(d1, "R_D", d2), out(d3, "R_D", d1)));
        manager.relate(d1, "R_D", d2);
        // INCOMING removes d3 to d1 and leaves the re-created d1 to d2.
        manager.unrelate(d1, "R_D", Direction.INCOMING);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(out(d1, "R_D", d2), out(d3, "R_D", d1)));
        manager.relate(d3, "R_D", d1);
        manager.unrelate(d1, "R_D", Direction.OUTGOING);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(out(d1, "R_D", d2), out(d3, "R_D", d1)));
        manager.relate(d1, "R_D", d2);
        manager.unrelate(d1, "R_D", Direction.BOTH);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(out(d1, "R_D", d2), out(d3, "R_D", d1)));
    }

    @Test
    public void unrelateByLabelRemovesBothDirections() {
        Animal e1 = pet("e1"), e2 = pet("e2"), e3 = pet("e3");
        OrderLine l1 = line("oe", 1), l2 = line("oe", 2);
        for (Animal[] pair : new Animal[][]{{e1, e2}, {e2, e1}, {e1, e3}, {e3, e1}}) {
            manager.relate(pair[0], "R_L", pair[1]);
        }
        manager.relate(e1, "R_L", l1);
        manager.relate(e1, "R_L", l2);
        // Addressing e1 by label removes the edges between e1 and e2 in both directions, while
        // e3's edges stay.
        manager.unrelate(ANIMAL, "name", (Object) e1.name, "R_L", e2);
        assertEquals(Arrays.asList(0, 0, 1, 1),
                Arrays.asList(out(e1, "R_L", e2), out(e2, "R_L", e1), out(e1, "R_L", e3), out(e3, "R_L", e1)));
        manager.unrelate(ANIMAL, "name", (Object) e1.name, "R_L", l1);
        assertEquals(Arrays.asList(0, 1),
                Arrays.asList(out(e1, "R_L", l1), out(e1, "R_L", l2)));
        manager.unrelate(e1, "R_L", ANIMAL, "name", e3.name);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(out(e1, "R_L", e3), out(e3, "R_L", e1)));
        manager.relate(e1, "R_L", e2);
        manager.relate(e2, "R_L", e1);
        // With no target, every R_L edge touching e1 goes, in both directions, including the one
        // to l2 that was still present.
        manager.unrelate(ANIMAL, "name", e1.name, "R_L");
        assertEquals(0, edges(Direction.BOTH, e1, "R_L").size());
    }

    @Test
    public void findRelatedReadsTargetsOfTheAskedType() {
        Animal f1 = pet("f1"), f2 = pet("f2"), f3 = pet("f3");
        OrderLine l1 = line("of", 1);
        manager.relate(f1, "R_F", f2);
        manager.relate(f1, "R_F", l1);
        manager.relate(f3, "R_F", f1);
        // Only f2 comes back: l1 is not an Animal, and f3 relates to f1 only through an incoming
        // edge.
        List<Animal> animals = manager.findRelated(f1, "R_F", Animal.class).asList();
        assertEquals(1, animals.size());
        assertEquals(f2.name, animals.get(0).name);
        assertEquals(4, animals.get(0).legs);
        // The OrderLine found through a class and key comes back fully loaded, with key parts and
        // quantity.
        List<OrderLine> lines = manager.findRelated(Animal.class, f1.name, "R_F", OrderLine.class).asList();
        assertEquals(1, lines.size());
        assertEquals(l1.key.orderNo, lines.get(0).key.orderNo);
        assertEquals(1, lines.get(0).key.line);
        assertEquals(7, lines.get(0).quantity);
    }

    @Test
    public void countRelatedCountsBothDirectionsByLabel() {
        Animal g1 = pet("g1"), g2 = pet("g2"), g3 = pet("g3");
        manager.relate(g1, "R_C", g2);
        manager.relate(g3, "R_C", g1);
        manager.relate(g1, "R_C", line("og", 1));
        // g2 (outgoing) and g3 (incoming) give 2, while the OrderLine edge is counted only under
        // its own label.
        assertEquals(2, manager.countRelated(g1, "R_C", ANIMAL));
        assertEquals(1, manager.countRelated(g1, "R_C", "default_OrderLine"));
    }

    @Test
    public void refusesEntitiesWithoutIdAndNulls() {
        Animal h1 = pet("h1");
        // A Note has no @Id field, so relating it fails with a PersistenceException rather than an
        // IllegalArgumentException.
        TestModel.Note note = new TestModel.Note();
        note.text = "rel-note";
        try {
            manager.relate(note, "R_N", h1);
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getMessage(),
                    e.getMessage().contains("Both entities must have @Id field when creating relationships"));
        }
        // Each call passes a null entity and must throw IllegalArgumentException; the empty catch
        // lets the loop go on to the next call.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> manager.relate(null, "R_N", h1),
                () -> manager.relate(h1, "R_N", (Object) null),
                () -> manager.unrelate(null, "R_N", h1),
                () -> manager.unrelate(null, "R_N", Direction.BOTH),
                () -> manager.findRelated(null, "R_N", Animal.class))) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
