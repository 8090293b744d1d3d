/*
 * Accepts a fixed set of simple Java types and wraps each accepted type in a SimplePersistentType.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds types for simple values: text, numbers, booleans, dates and times.
 */
public class SimplePersistentTypeFactory implements PersistentTypeFactory {

    /**
     * Boxed and primitive forms are both listed because int.class and Integer.class are different
     * Class objects. The lookup is by equality, so subclasses and parameterized types are never
     * accepted.
     */
    private static final Set<Type> SIMPLE_TYPES = new HashSet<>(Arrays.asList(
            String.class, Integer.class, int.class, Long.class, long.class, Short.class, short.class,
            Byte.class, byte.class, Double.class, double.class, Float.class, float.class,
            Boolean.class, boolean.class, Date.class, Time.class, DateTime.class));

    @Override
    public PersistentType create(String schema, Type type) {
        // The cast holds only because accepts admits nothing but Class objects; passing a type
        // that accepts rejects can throw ClassCastException.
        return new SimplePersistentType((Class<?>) type);
    }

    @Override
    public boolean accepts(Type type) {
        return SIMPLE_TYPES.contains(type);
    }
}
