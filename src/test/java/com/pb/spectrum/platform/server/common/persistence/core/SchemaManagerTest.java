/*
 * Checks SchemaManager and the metadata that PersistentTypeFactory builds: schema generation,
 * entity registration and removal, graph schemas with their key columns, field types, seed data,
 * key fields and relationship fields. type builds a NodeEntityPersistentType for an entity class
 * in SCHEMA, and field picks one of its fields by Java field name.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PrimitiveKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JsonComplexPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaManagerTest extends GraphTestBase {

    private static NodeEntityPersistentType type(Class<?> entityClass) {
        return (NodeEntityPersistentType) context.getBean(PersistentTypeFactory.class).create(SCHEMA, entityClass);
    }

    private static PersistentField field(Class<?> entityClass, String name) {
        // get throws NoSuchElementException when no field has the name, as happens for a key
        // field, which getFields leaves out.
        return type(entityClass).getFields().stream().filter(f -> f.getFieldName().equals(name)).findFirst().get();
    }

    @Test
    public void registersEntitiesAncestorsFirstAndChecksTheirExistence() {
        // Generating the same schema twice must not fail.
        schemaManager.generateSchema("twice");
        schemaManager.generateSchema("twice");
        // Only Dog is registered, yet Animal exists too, so registering a subtype registers its
        // ancestors.
        schemaManager.registerEntity("twice", TestModel.Dog.class);

        assertTrue(schemaManager.entityExists("twice", TestModel.Animal.class));
        assertTrue(schemaManager.entityExists("twice", TestModel.Dog.class));
        assertFalse(schemaManager.entityExists("twice", TestModel.Owner.class));
        // Each GraphSchema pairs a label with its key columns in order; OrderLine lists orderNo
        // before lineNo.
        assertTrue(schemaManager.listGraphSchemas().containsAll(Arrays.asList(
                new GraphSchema("default_Animal", Arrays.asList("name")),
                new GraphSchema("default_Dog", Arrays.asList("name")),
                new GraphSchema("default_OrderLine", Arrays.asList("orderNo", "lineNo")))));
        try {
            // Plain is refused with an IllegalArgumentException whose message starts "Unsupported
            // entity type".
            schemaManager.entityExists(SCHEMA, TestModel.Plain.class);
            fail("an unannotated class is not an entity");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Unsupported entity type"));
        }
    }

    @Test
    public void readOnlyTypesAddNoGraphSchemaAndUnregisterDropsOne() {
        // Legacy registers without error but gains neither an existing entity nor a graph schema.
        schemaManager.registerEntity(SCHEMA, TestModel.Legacy.class);
        assertFalse(schemaManager.entityExists(SCHEMA, TestModel.Legacy.class));
        assertFalse(schemaManager.listGraphSchemas().stream().anyMatch(s -> s.getLabel().equals("default_Legacy")));

        schemaManager.unregisterEntity(SCHEMA, TestModel.Note.class);
        assertFalse(schemaManager.entityExists(SCHEMA, TestModel.Note.class));
        assertFalse(schemaManager.listGraphSchemas().stream().anyMatch(s -> s.getLabel().equals("default_Note")));
        // Note is registered again so that SCHEMA ends as GraphTestBase set it up for the other
        // test classes.
        schemaManager.registerEntity(SCHEMA, TestModel.Note.class);
        assertTrue(schemaManager.entityExists(SCHEMA, TestModel.Note.class));
    }

    @Test
    public void registersFieldTypesWithJsonFallback() {
        // "list" and "map" are present before any registration in this test, both as JSON complex
        // types.
        assertTrue(schemaManager.listPersistentTypes().get("list") instanceof JsonComplexPersistentType);
        assertTrue(schemaManager.listPersistentTypes().get("map") instanceof JsonComplexPersistentType);

        schemaManager.registerFieldType("long", Long.class);
        schemaManager.registerFieldType("plain", TestModel.Plain.class);
        // Long maps to the simple type, while Plain, with no simple mapping, falls back to the
        // JSON complex type.
        assertEquals("simpleType", schemaManager.listPersistentTypes().get("long").getName());
        assertEquals(JsonComplexPersistentType.TYPE_NAME, schemaManager.listPersistentTypes().get("plain").getName());

        schemaManager.unregisterFieldType("plain");
        assertFalse(schemaManager.listPersistentTypes().containsKey("plain"));
    }

    @Test
    public void loadsSeedDataBesideTheEntityClass() {
        // Two Person records come back in their stored order, and Owner, with no seed data, gives
        // an empty list, not null.
        List<?> seeds = schemaManager.loadSeedData(example.Person.class);
        assertEquals(2, seeds.size());
        assertEquals("Ada", ((example.Person) seeds.get(0)).getName());
        assertEquals(41, ((example.Person) seeds.get(1)).getAge());
        assertTrue(schemaManager.loadSeedData(TestModel.Owner.class).isEmpty());
    }

    @Test
    public void buildsSimpleAndCompositeKeyFields() {
        KeyPersistentField ownerKey = type(TestModel.Owner.class).getKeyPersistentField();
        assertTrue(ownerKey instanceof PrimitiveKeyPersistentField && ((PrimitiveKeyPersistentField) ownerKey).isAutoGenerate());
        TestModel.Owner owner = new TestModel.Owner();
        // A newly constructed Owner already yields a non-null id through the key field, which
        // reads owner.id.
        assertNotNull(ownerKey.get(owner));
        assertEquals(owner.id, ownerKey.get(owner));
        // The key field is kept apart from the regular field list.
        assertFalse(type(TestModel.Owner.class).getFields().contains(ownerKey));

        KeyPersistentField lineKey = type(TestModel.OrderLine.class).getKeyPersistentField();
        assertTrue(lineKey instanceof CompositeKeyPersistentField);
        // Column names differ from field names: OrderKey's line field maps to the column lineNo,
        // and each field name is prefixed with the key class name.
        assertEquals(Arrays.asList("orderNo", "lineNo"), lineKey.getColumnNames());
        assertEquals(Arrays.asList("OrderKey.orderNo", "OrderKey.line"), lineKey.getFieldNames());
        // getKeyValues returns the parts of an OrderKey in column order, so ("A-1", 2) gives [A-1,
        // 2].
        assertEquals(Arrays.asList("A-1", 2), lineKey.getKeyValues(TestModel.orderKey("A-1", 2)));
        assertEquals("lineNo", lineKey.getColumnName("OrderKey.line"));
    }

    @Test
    public void marksRelationshipFieldsAndLabelsSubtypes() {
        RelationshipField home = (RelationshipField) field(TestModel.Owner.class, "home");
        RelationshipField pet = (RelationshipField) field(TestModel.Owner.class, "pet");
        assertTrue(home.isEmbedded() && home.isOutgoing());
        assertFalse(pet.isEmbedded());
        assertEquals("HOME", home.getColumnName());

        // A subtype's labels list its own label first, then its ancestor's.
        assertEquals(Arrays.asList("default_Dog", "default_Animal"), GraphUtil.createLabels(type(TestModel.Dog.class)));
        // Dog is the first child type found under Animal, and type() yields the same instance both
        // times.
        assertSame(type(TestModel.Dog.class), type(TestModel.Animal.class).getChildTypesRecursive().get(0));
    }
}
