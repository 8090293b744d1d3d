package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.Type;

/**
 * Builds the persistent type of a Java type in a schema.
 */
public interface PersistentTypeFactory {

    PersistentType create(String schema, Type type);

    /**
     * Callers check this before create; create assumes the type was accepted.
     */
    boolean accepts(Type type);
}
