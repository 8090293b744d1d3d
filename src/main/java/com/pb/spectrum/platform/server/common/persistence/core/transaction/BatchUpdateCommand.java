/*
 * A command that passes its whole list of update statements to the entity persister in a single
 * batchUpdate call, against the graph it is run on.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.List;

/**
 * Runs several update statements, in list order, when run against a graph.
 */
public class BatchUpdateCommand extends AbstractCommand {

    /**
     * Stored as given, so changes made to the list before execute are seen by the batch.
     */
    private List<UpdateStatement> updates;

    public BatchUpdateCommand(List<UpdateStatement> updates, EntityPersister entityPersister) {
        super(entityPersister);
        this.updates = updates;
    }

    public void execute(Graph graph) {
        entityPersister.batchUpdate(updates, graph);
    }

    @Override
    public String toString() {
        // Prints each statement through UpdateStatement.toString, which includes its schema,
        // class, where map and values map.
        return "BatchUpdateCommand{updates=" + updates + '}';
    }
}
