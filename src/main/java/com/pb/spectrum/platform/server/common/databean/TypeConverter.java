package com.pb.spectrum.platform.server.common.databean;

/**
 * Converts values of a simple type to what is stored and back; unmarshal also takes the value's
 * text.
 */
public interface TypeConverter<T> {

    Object marshal(T value);

    /**
     * Takes the stored form, another number type or text. For the factory's converters, null gives
     * null.
     */
    T unmarshal(Object value);
}
