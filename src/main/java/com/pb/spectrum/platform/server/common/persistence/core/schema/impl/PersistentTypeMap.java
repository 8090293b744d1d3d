package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Persistent types already built, by Java type; a type is put before its fields are built, so
 * self references resolve.
 */
public class PersistentTypeMap {

    /**
     * Concurrent so types can be registered from several threads; a second put for the same type
     * replaces the first.
     */
    private Map<Type, PersistentType> persistentTypes = new ConcurrentHashMap<>();

    public void put(Type type, PersistentType persistentType) {
        persistentTypes.put(type, persistentType);
    }

    public PersistentType get(Type type) {
        return persistentTypes.get(type);
    }
}
