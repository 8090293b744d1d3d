/*
 * Declares the factory that builds an EntityPersister from a node entity type's persistent
 * metadata.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

public interface EntityPersisterFactory {

    EntityPersister create(NodeEntityPersistentType nodeEntityPersistentType);
}
