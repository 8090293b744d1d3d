/*
 * Defers saving one entity until execute receives a graph, then asks the inherited entity
 * persister to update it in that graph. The entity's key values are captured once, at
 * construction, and this class reads them only in toString.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveCommand extends AbstractCommand {

    private static final Logger logger = LoggerFactory.getLogger(SaveCommand.class);

    private Object entity;
    private List<Serializable> keys;

    public SaveCommand(NodeEntityPersistentType nodeEntityPersistentType, EntityPersister entityPersister, Object entity) {
        super(entityPersister);
        this.entity = entity;
        // Keys are read when the command is built, so later changes to the entity's key fields do
        // not show in toString; a null persistent type throws a NullPointerException here.
        this.keys = nodeEntityPersistentType.getKeyPersistentField().getValues(entity);
    }

    public void execute(Graph graph) {
        try {
            logger.debug("Saving entity: {}", entity);
            // Any exception from the update, checked or unchecked, including an existing
            // PersistenceException, is wrapped in a new PersistenceException.
            entityPersister.update(entity, graph);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("SaveCommand")
                .append('{')
                .append("entityPersister=")
                .append(entityPersister)
                .append("entity=")
                .append(entity)
                .append(", keys=")
                .append(keys)
                .append('}')
                .append(' ')
                .append(super.toString())
                .toString();
    }
}
