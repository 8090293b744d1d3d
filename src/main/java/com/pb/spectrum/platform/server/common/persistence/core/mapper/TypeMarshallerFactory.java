package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * Creates the TypeMarshaller for the persistent types it accepts.
 */
public interface TypeMarshallerFactory {

    TypeMarshaller create(PersistentType persistentType);

    /**
     * TypeMarshallerManager asks accepts first and calls create only on a factory that answered
     * true.
     */
    boolean accepts(PersistentType persistentType);
}
