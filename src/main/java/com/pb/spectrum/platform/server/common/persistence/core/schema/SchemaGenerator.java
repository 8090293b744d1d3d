/*
 * The contract for checking whether a schema exists, creating it, and checking, creating and
 * dropping the entity types inside it. Each type is identified within its schema by a
 * NodeEntityPersistentType.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

/**
 * Creates and drops the schemas and entity types of the graph.
 */
public interface SchemaGenerator {

    boolean schemaExists(String schema);

    void generateSchema(String schema);

    boolean typeExists(String schema, NodeEntityPersistentType nodeEntityPersistentType);

    void generateType(String schema, NodeEntityPersistentType nodeEntityPersistentType);

    void dropType(String schema, NodeEntityPersistentType nodeEntityPersistentType);
}
