/*
 * A command that passes one delete statement to the entity persister's bulkDelete, against the
 * graph supplied when it runs; the statement's where map decides which entities are deleted.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;

/**
 * Deletes every entity a delete statement matches when run against a graph.
 */
public class BulkDeleteCommand extends AbstractCommand {

    private DeleteStatement deleteStatement;

    public BulkDeleteCommand(DeleteStatement deleteStatement, EntityPersister entityPersister) {
        super(entityPersister);
        this.deleteStatement = deleteStatement;
    }

    /**
     * The graph is supplied by the caller at run time, so one command object can run against
     * whichever graph it is given.
     */
    public void execute(Graph graph) {
        entityPersister.bulkDelete(deleteStatement, graph);
    }

    @Override
    public String toString() {
        // Includes the statement's schema, class and where map through its toString.
        return "BulkDeleteCommand{deleteStatement=" + deleteStatement + '}';
    }
}
