/*
 * Builds a PersistentType for a parameterized collection, resolving the element type through the
 * delegate factory, which setPersistentTypeFactory must set first.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CollectionPersistentTypeFactory implements PersistentTypeFactory {

    private PersistentTypeFactory persistentTypeFactory;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    @Override
    public PersistentType create(String schema, Type type) {

        //
        // Build a collection PersistentType from the element type of the given ParameterizedType
        //

        if (!(type instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Unsupported collection type: " + type);
        }

        ParameterizedType parameterizedType = (ParameterizedType) type;
        Class<?> typeClass = (Class<?>) parameterizedType.getRawType();
        // Only the first type argument is used; it may itself be parameterized, as in
        // List<Map<String, Integer>>, and is resolved by the delegate.
        Type valueType = parameterizedType.getActualTypeArguments()[0];
        PersistentType valuePersistentType = persistentTypeFactory.create(schema, valueType);

        // List is checked before Set, and any other Collection, such as Queue<String>, is stored
        // as a ListPersistentType.
        if (List.class.isAssignableFrom(typeClass)) {
            return new ListPersistentType(typeClass, valuePersistentType);
        }
        else if (Set.class.isAssignableFrom(typeClass)) {
            return new SetPersistentType(typeClass, valuePersistentType);
        }
        else if (Collection.class.isAssignableFrom(typeClass)) {
            return new ListPersistentType(typeClass, valuePersistentType);
        }

        // Reached only when the raw type is not a Collection at all, such as Optional<String>.
        throw new IllegalArgumentException("Type is not a List or Set: " + type);
    }

    @Override
    public boolean accepts(Type type) {

        // Raw classes are matched too, but create handles only ParameterizedType and throws
        // IllegalArgumentException for a raw class.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Class<?> typeClass = (Class<?>) parameterizedType.getRawType();
            return (List.class.isAssignableFrom(typeClass) || Set.class.isAssignableFrom(typeClass) || Collection.class.isAssignableFrom(typeClass));
        } else if (type instanceof Class) {
            Class<?> typeClass = (Class<?>) type;
            return (List.class.isAssignableFrom(typeClass) || Set.class.isAssignableFrom(typeClass) || Collection.class.isAssignableFrom(typeClass));
        }

        return false;
    }
}
