/*
 * Keeps schemas and type labels in two concurrent in-memory sets. The existence checks therefore
 * reflect only the generate and drop calls made on this instance, and all entries are lost when
 * the instance goes away.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records generated schemas and the labels of generated types in memory; the graph itself needs no
 * schema.
 */
public class SchemaGeneratorImpl implements SchemaGenerator {

    private Set<String> schemas = ConcurrentHashMap.newKeySet();
    /**
     * Entries are labels built from a schema and a type name, not the type objects, so one type
     * name in two schemas gives two entries.
     */
    private Set<String> typeLabels = ConcurrentHashMap.newKeySet();

    @Override
    public boolean schemaExists(String schema) {
        return schemas.contains(schema);
    }

    @Override
    public void generateSchema(String schema) {
        schemas.add(schema);
    }

    @Override
    public boolean typeExists(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        // The label uses the schema argument, not the type's own getSchema, and only its type
        // name, so two classes with the same type name in one schema count as one type.
        return typeLabels.contains(GraphUtil.createLabel(schema, nodeEntityPersistentType.getTypeName()));
    }

    @Override
    public void generateType(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        // Adding a label that is already present, or removing one that is absent, leaves the set
        // unchanged, so repeating generate or drop has no further effect.
        typeLabels.add(GraphUtil.createLabel(schema, nodeEntityPersistentType.getTypeName()));
    }

    @Override
    public void dropType(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        typeLabels.remove(GraphUtil.createLabel(schema, nodeEntityPersistentType.getTypeName()));
    }
}
