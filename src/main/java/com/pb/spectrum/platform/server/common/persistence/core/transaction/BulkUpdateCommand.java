/*
 * A command that passes one update statement to the entity persister's bulkUpdate, against the
 * graph supplied when it runs; the where map picks the entities and the values map sets their
 * fields.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

/**
 * Updates every entity an update statement matches when run against a graph.
 */
public class BulkUpdateCommand extends AbstractCommand {

    private UpdateStatement updateStatement;

    public BulkUpdateCommand(UpdateStatement updateStatement, EntityPersister entityPersister) {
        super(entityPersister);
        this.updateStatement = updateStatement;
    }

    /**
     * The graph is supplied by the caller at run time, so one command object can run against
     * whichever graph it is given.
     */
    public void execute(Graph graph) {
        entityPersister.bulkUpdate(updateStatement, graph);
    }

    @Override
    public String toString() {
        // Includes the statement's where and values maps through UpdateStatement.toString.
        return "BulkUpdateCommand{updateStatement=" + updateStatement + '}';
    }
}
