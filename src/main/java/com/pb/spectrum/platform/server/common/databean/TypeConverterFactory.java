package com.pb.spectrum.platform.server.common.databean;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Gives the TypeConverter of a simple type: text, numbers, booleans (and their primitives), stored
 * as they are, and the dates and times, stored as their ISO text.
 */
public class TypeConverterFactory {

    /**
     * Keyed by boxed and by primitive class, with both pointing to the same converter.
     */
    private Map<Class<?>, TypeConverter<?>> typeConverters = new HashMap<>();

    public TypeConverterFactory() {
        add(String.class, null, null, text -> text);
        add(Integer.class, int.class, Number::intValue, Integer::valueOf);
        add(Long.class, long.class, Number::longValue, Long::valueOf);
        add(Short.class, short.class, Number::shortValue, Short::valueOf);
        add(Byte.class, byte.class, Number::byteValue, Byte::valueOf);
        add(Double.class, double.class, Number::doubleValue, Double::valueOf);
        add(Float.class, float.class, Number::floatValue, Float::valueOf);
        // Boolean has no fromNumber, so anything that is not a Boolean is read from its text, and
        // only "true" in any case gives true.
        add(Boolean.class, boolean.class, null, Boolean::valueOf);
        // Dates and times are stored as their toString text and read back through their text
        // constructor.
        add(Date.class, null, null, Date::new);
        add(Time.class, null, null, Time::new);
        add(DateTime.class, null, null, DateTime::new);
    }

    @SuppressWarnings("unchecked")
    public <T> TypeConverter<T> get(Class<T> type) {
        TypeConverter<T> typeConverter = (TypeConverter<T>) typeConverters.get(type);
        if (typeConverter == null) {
            throw new IllegalArgumentException("No type converter for: " + type);
        }
        return typeConverter;
    }

    private <T> void add(Class<T> type, Class<?> primitiveType, Function<Number, T> fromNumber, Function<String, T> fromText) {
        // Only String, numbers and booleans are stored as they are; any other value as its text.
        boolean storedAsText = !(type == String.class || type == Boolean.class || fromNumber != null);
        TypeConverter<T> typeConverter = new SimpleTypeConverter<>(type, storedAsText, fromNumber, fromText);
        typeConverters.put(type, typeConverter);
        if (primitiveType != null) {
            // int.class shares Integer's converter, so it unmarshals to a boxed Integer.
            typeConverters.put(primitiveType, typeConverter);
        }
    }

    /**
     * Reads back a value of its own type as it is, another number (such as the Long an int is
     * stored as) through fromNumber, and anything else from its text.
     */
    private static class SimpleTypeConverter<T> implements TypeConverter<T> {

        private Class<T> type;
        private boolean storedAsText;
        private Function<Number, T> fromNumber;
        private Function<String, T> fromText;

        SimpleTypeConverter(Class<T> type, boolean storedAsText, Function<Number, T> fromNumber, Function<String, T> fromText) {
            this.type = type;
            this.storedAsText = storedAsText;
            this.fromNumber = fromNumber;
            this.fromText = fromText;
        }

        @Override
        public Object marshal(T value) {
            if (value == null) {
                return null;
            }
            // Types not stored as text are passed through as the same object.
            return storedAsText ? value.toString() : value;
        }

        @Override
        public T unmarshal(Object value) {
            if (value == null) {
                return null;
            }
            // Checked before fromNumber, so a value already of the type comes back unchanged.
            if (type.isInstance(value)) {
                return type.cast(value);
            }
            // Narrowing follows Java's Number rules: a stored Long 300 read as Byte gives 44.
            if ((fromNumber != null) && (value instanceof Number)) {
                return fromNumber.apply((Number) value);
            }
            // A number type fails here with NumberFormatException on text such as "abc".
            return fromText.apply(value.toString());
        }
    }
}
