package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

/**
 * Base of the commands that run through an entity persister.
 */
public abstract class AbstractCommand implements Command {

    /**
     * Protected so that subclasses can pass their statement to it in execute.
     */
    protected EntityPersister entityPersister;

    protected AbstractCommand(EntityPersister entityPersister) {
        this.entityPersister = entityPersister;
    }
}
