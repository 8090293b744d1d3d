package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.PersistentTypeMap;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The factory that the others call back into: a type already built comes from the map, any other
 * from the first factory that accepts it; null when none does.
 */
public class PersistentTypeFactoryManager implements PersistentTypeFactory {

    private PersistentTypeMap persistentTypeMap;
    private List<PersistentTypeFactory> persistentTypeFactories;

    /**
     * Both setters must be called before create or accepts, because neither field has a default.
     */
    public void setPersistentTypeMap(PersistentTypeMap persistentTypeMap) {
        this.persistentTypeMap = persistentTypeMap;
    }

    public void setPersistentTypeFactories(List<PersistentTypeFactory> persistentTypeFactories) {
        this.persistentTypeFactories = persistentTypeFactories;
    }

    @Override
    public PersistentType create(String schema, Type type) {
        // The map is checked first, so a type already being built, such as a self reference, is
        // not built again.
        PersistentType persistentType = persistentTypeMap.get(type);
        if (persistentType != null) {
            return persistentType;
        }
        // List order decides which factory wins when several accept the same type.
        for (PersistentTypeFactory persistentTypeFactory : persistentTypeFactories) {
            if (persistentTypeFactory.accepts(type)) {
                return persistentTypeFactory.create(schema, type);
            }
        }
        return null;
    }

    @Override
    public boolean accepts(Type type) {
        return persistentTypeMap.get(type) != null
                || persistentTypeFactories.stream().anyMatch(factory -> factory.accepts(type));
    }
}
