/*
 * Declares the operations for creating a schema per graph, registering and dropping entity types
 * within it, loading seed data for an entity class, and keeping a name-keyed registry of field
 * persistent types.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SchemaManager {

    void generateSchema(String graphId);

    boolean entityExists(String graphId, Class<?> entityType);

    void registerEntity(String graphId, Class<?> entityType);

    void unregisterEntity(String graphId, Class<?> entityType);

    Set<GraphSchema> listGraphSchemas();
    
    List loadSeedData(Class<?> entityType);
    
    void registerFieldType(String type, Class<?> fieldType);
    
    void unregisterFieldType(String type);
    
    Map<String, PersistentType> listPersistentTypes();
}
