package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out one TypeMarshaller per persistent type: the cached one, else the one made by the first
 * factory of its list that accepts the type.
 */
public class TypeMarshallerManager implements TypeMarshallerFactory {

    private List<TypeMarshallerFactory> typeMarshallerFactories = new ArrayList<>();
    /**
     * Keyed by PersistentType equality; once cached, a type always gets the same marshaller back.
     */
    private Map<PersistentType, TypeMarshaller> typeMarshallers = new HashMap<>();

    public void setTypeMarshallerFactories(List<TypeMarshallerFactory> typeMarshallerFactories) {
        this.typeMarshallerFactories = typeMarshallerFactories;
    }

    /**
     * Answers null when no factory accepts the type.
     */
    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        TypeMarshaller typeMarshaller = typeMarshallers.get(persistentType);
        if (typeMarshaller != null) {
            return typeMarshaller;
        }

        // List order decides: the first factory that accepts wins, so a more specific factory must
        // come earlier.
        for (TypeMarshallerFactory typeMarshallerFactory : typeMarshallerFactories) {
            if (typeMarshallerFactory.accepts(persistentType)) {
                typeMarshaller = typeMarshallerFactory.create(persistentType);
                // Cached only after create returns; a marshaller that needs itself while it is
                // being built must call put itself.
                put(persistentType, typeMarshaller);
                return typeMarshaller;
            }
        }

        // Nothing is cached on a miss, so each call for an unknown type scans the factories again.
        return null;
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // True when any factory accepts; the cache is not consulted.
        return typeMarshallerFactories.stream().anyMatch(factory -> factory.accepts(persistentType));
    }

    /**
     * Caches a marshaller before it is complete, so a type that refers to itself finds it.
     */
    public void put(PersistentType persistentType, TypeMarshaller typeMarshaller) {
        typeMarshallers.put(persistentType, typeMarshaller);
    }
}
