package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

/**
 * Finds the persister that reads entities of a type.
 */
public interface EntityPersisterLookup {

    /**
     * Returns the persister used when reading entities of the given type.
     */
    EntityPersister getEntityPersister(NodeEntityPersistentType nodeEntityPersistentType);
}
