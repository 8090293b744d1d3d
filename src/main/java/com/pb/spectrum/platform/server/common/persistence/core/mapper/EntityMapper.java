/*
 * Declares the per-entity-type contract of the persistence core. It builds Command objects that
 * persist, remove or update entities in a named schema, and creates queries from select or graph
 * statements. It also looks up, lists and reads entities, and re-declares the
 * createQuery(SelectStatement) it inherits from QueryFactory.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.QueryFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Provides basic CRUD operations for entity mappings.
 */
public interface EntityMapper extends QueryFactory {
    /**
     * The schema argument names where the entity type must be registered; GraphEntityMapper checks
     * this before it returns any of these commands.
     */
    Command createPersistCommand(String schema, Object entity) throws PersistenceException;

    Command createRemoveCommand(String schema, Class entityClass, Serializable id) throws PersistenceException;

    Command createRemoveCommand(String schema, DeleteStatement deleteStatement) throws PersistenceException;

    Command createUpdateCommand(String schema, UpdateStatement updateStatement) throws PersistenceException;

    Command createUpdateCommand(String schema, List<UpdateStatement> updates) throws PersistenceException;

    @Override
    <T> Query<T> createQuery(SelectStatement select) throws PersistenceException;

    <T> Query<T> createQuery(GraphStatement statement) throws PersistenceException;

    Object find(Serializable id);

    <K> Collection<K> listKeys() throws PersistenceException;

    /**
     * Exposes the metadata this mapper was built for, including its schema, type name and key
     * field.
     */
    NodeEntityPersistentType getPersistentType();

    <T> T read(Vertex vertex);
}
