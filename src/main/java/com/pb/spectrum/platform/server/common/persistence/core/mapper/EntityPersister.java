/*
 * Defines the graph-level operations for one entity type that commands, queries and mappers
 * delegate to. Each method acts on the Graph passed in rather than holding one, so the caller
 * decides which graph every call touches.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.io.Serializable;
import java.util.List;

/**
 * Provides basic CRUD operations to entities.
 */
public interface EntityPersister {
    boolean exists(Serializable id, Graph graph);

    void create(Object instance, Graph graph);

    void update(Object instance, Graph graph);

    void delete(Serializable id, Graph graph);

    void bulkDelete(DeleteStatement deleteStatement, Graph graph);

    void bulkUpdate(UpdateStatement updateStatement, Graph graph);

    void batchUpdate(List<UpdateStatement> updates, Graph graph);

    Object find(Serializable id, Graph graph);

    /**
     * Turns an already loaded vertex into an entity object.
     */
    Object read(Vertex vertex, Graph graph);

}
