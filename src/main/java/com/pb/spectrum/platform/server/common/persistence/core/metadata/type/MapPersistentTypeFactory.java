/*
 * Builds a PersistentType for a parameterized Map by resolving its key and value types through the
 * delegate factory, which must be set first.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class MapPersistentTypeFactory implements PersistentTypeFactory {

    private PersistentTypeFactory persistentTypeFactory;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    @Override
    public PersistentType create(String schema, Type type) {

        ParameterizedType parameterizedType = (ParameterizedType) type;

        // The key type argument must be a plain class; a parameterized or wildcard key such as
        // List<String> fails the cast with ClassCastException.
        Class keyType = (Class) parameterizedType.getActualTypeArguments()[0];
        PersistentType keyPersistentType = persistentTypeFactory.create(schema, keyType);

        // The value type may be parameterized, as in Map<String, List<Integer>>, and is resolved
        // by the delegate.
        Type valueType = parameterizedType.getActualTypeArguments()[1];
        PersistentType valuePersistentType = persistentTypeFactory.create(schema, valueType);

        return new MapPersistentType((Class<?>) parameterizedType.getRawType(), keyPersistentType, valuePersistentType);
    }

    @Override
    public boolean accepts(Type type) {

        // Raw Map classes without type arguments are refused, since create needs both type
        // arguments.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Class<?> typeClass = (Class<?>) parameterizedType.getRawType();
            return Map.class.isAssignableFrom(typeClass);
        } else {
            return false;
        }
    }
}
