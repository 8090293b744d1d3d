/*
 * Defers deleting one entity, identified by its id, until execute receives a graph, then passes
 * the id and graph to the inherited entity persister.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import java.io.Serializable;

public class DeleteCommand extends AbstractCommand {

    private Serializable id;

    public DeleteCommand(EntityPersister entityPersister, Serializable id) {
        super(entityPersister);
        this.id = id;
    }

    public void execute(Graph graph) {
        // The constructor accepts a null id; it is rejected only here, when the command runs.
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        entityPersister.delete(id, graph);
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("DeleteCommand")
                .append('{')
                .append("entityPersister=")
                .append(entityPersister)
                .append("id=")
                .append(id)
                .append('}')
                .append(' ')
                .append(super.toString())
                .toString();
    }
    
}
