/*
 * Implements schema management by passing storage work to a SchemaGenerator and type resolution to
 * a PersistentTypeFactory, both injected through setters before use. Each entity class is resolved
 * to a persistent type, and only a type named "entityType" is handled as a node entity. Writable
 * node entities are added to an in-memory set of graph schemas and have their type generated,
 * after their annotated ancestors are registered. A separate map holds named field types; start()
 * seeds it with "list" and "map", and registerFieldType extends it. Seed data is read for each
 * entity class from an XML classpath resource through JAXB.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.model.JsonList;
import com.pb.spectrum.api.persistence.model.JsonMap;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JsonComplexPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaManagerImpl implements SchemaManager {

    private static final Log log = LogFactory.getLog(SchemaManagerImpl.class);

    private SchemaGenerator schemaGenerator;
    private PersistentTypeFactory persistentTypeFactory;
    /**
     * Holds the graph schemas of registered writable entity types; listGraphSchemas returns this
     * same set, so callers see later additions and removals.
     */
    private Set<GraphSchema> graphSchemas = new HashSet<GraphSchema>();
    /**
     * Field type registry keyed by name; registerFieldType can overwrite the built-in entries
     * because put replaces an existing key.
     */
    private Map<String, PersistentType> persistentTypes = new HashMap<String, PersistentType>();
    
    public void setSchemaGenerator(SchemaGenerator schemaGenerator) {
        this.schemaGenerator = schemaGenerator;
    }

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    /**
     * The built-in "list" and "map" field types exist only after this runs; calling it again
     * replaces the same two entries.
     */
    public void start() {
        persistentTypes.put("list", new JsonComplexPersistentType(JsonList.class));
        persistentTypes.put("map", new JsonComplexPersistentType(JsonMap.class));
    }

    @Override
    public void generateSchema(String schema) {
        // Generation runs only when the schema is absent, so repeated calls for the same graph do
        // nothing.
        boolean exists = schemaGenerator.schemaExists(schema);
        if (!exists) {
            if (log.isDebugEnabled()) {
                log.debug("Generating schema: " + schema);
            }
            schemaGenerator.generateSchema(schema);
        }
    }

    @Override
    public boolean entityExists(String schema, Class<?> entityType) {
        // The factory returns null for classes it cannot map; a non-null result that is not a node
        // entity type is rejected as well.
        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);
        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        } else if ("entityType".equals(persistentType.getName())) {
            // The cast relies on the name "entityType" being given only to
            // NodeEntityPersistentType instances.
            return schemaGenerator.typeExists(schema, (NodeEntityPersistentType) persistentType);
        } else {
            throw new IllegalArgumentException("Entity type not supported for direct persistence: " + entityType);
        }
    }

    @Override
    public void registerEntity(String schema, Class<?> entityType) {
        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);
        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        }
        if ("entityType".equals(persistentType.getName())) {
            // Ancestors are registered first, so a parent's type is generated before the child's;
            // this walk also happens for read-only types.
            registerParentType(schema, entityType.getSuperclass());
            NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;
            // Read-only types are neither recorded nor generated, although their annotated
            // ancestors were already registered above.
            if (!nodeEntityPersistentType.isReadOnly()) {
                graphSchemas.add(nodeEntityPersistentType.getGraphSchema());
                schemaGenerator.generateType(schema, nodeEntityPersistentType);
            }
        } else {
            throw new IllegalArgumentException("Entity type not supported for direct persistence: " + entityType);
        }
    }

    @Override
    public void unregisterEntity(String schema, Class<?> entityType) {
        // Unsupported or non-node classes make entityExists throw, and types not present in the
        // schema return here with nothing dropped.
        if (!entityExists(schema, entityType)) {
            return;
        }
        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);
        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        } else if ("entityType".equals(persistentType.getName())) {
            // Only this class is dropped; ancestors registered alongside it stay in place.
            NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;
            if(!nodeEntityPersistentType.isReadOnly()) {
                schemaGenerator.dropType(schema, nodeEntityPersistentType);
                graphSchemas.remove(nodeEntityPersistentType.getGraphSchema());
            }
        }
    }

    /**
     * Climbs the superclass chain to the first class annotated with NodeEntity and registers it,
     * and registerEntity then continues the climb from there; a null superclass ends the walk.
     * Example: for C extends B extends A with only A annotated, B is skipped and A is registered.
     */
    private void registerParentType(String schema, Class<?> entityType) {
        if (entityType == null) {
            return;
        }
        if (entityType.getAnnotation(NodeEntity.class) != null) {
            registerEntity(schema, entityType);
        } else {
            registerParentType(schema, entityType.getSuperclass());
        }
    }

    @Override
    public Set<GraphSchema> listGraphSchemas() {
        return graphSchemas;
    }

    @Override
    public List loadSeedData(Class<?> entityType) {
        try {
            // Example: entity com.x.Foo maps to resource com/x/FooSeedData.xml, which is looked up
            // through this class's class loader.
            String seedDataFilename = entityType.getName().replace(".", "/") + "SeedData.xml";
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(seedDataFilename);
            if (inputStream == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No seed data found for entity: " + entityType);
                }
                // A missing resource is not an error; the caller gets an empty, immutable list.
                return Collections.emptyList();
            }
            try {
                // The entity class is bound together with the SeedDataList wrapper so JAXB can
                // unmarshal the entries inside it.
                JAXBContext context = JAXBContext.newInstance(SeedDataList.class, entityType);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                SeedDataList seedData = (SeedDataList)unmarshaller.unmarshal(inputStream);
                return seedData.getEntries();
            } finally {
                // The stream is closed even when unmarshalling fails; an IOException from close is
                // also wrapped below.
                inputStream.close();
            }
        } catch (JAXBException | IOException e) {
            // JAXB and I/O failures reach callers as an unchecked PersistenceException.
            throw new PersistenceException(e);
        }
    }

    @Override
    public void registerFieldType(String name, Class<?> type) {
        // These checks run only when assertions are enabled.
        assert name != null : "name cannot be null";
        assert type != null : "type cannot be null";
        // The factory is called with no schema; a class it cannot map falls back to a JSON complex
        // type instead of being rejected.
        PersistentType persistentType = persistentTypeFactory.create(null, type);
        if (persistentType == null) {
            persistentType = new JsonComplexPersistentType(type);
        }
        persistentTypes.put(name, persistentType);
    }

    @Override
    public void unregisterFieldType(String name) {
        assert name != null : "name cannot be null";
        persistentTypes.remove(name);
    }

    @Override
    public Map<String, PersistentType> listPersistentTypes() {
        // Returns the live map, not a copy.
        return persistentTypes;
    }
}
