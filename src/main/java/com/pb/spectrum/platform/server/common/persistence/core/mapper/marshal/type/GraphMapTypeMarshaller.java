/*
 * Flattens a string-keyed map into a list of "key|value" strings, converting each value with the
 * given TypeConverter, and rebuilds a HashMap from such a list. A value that converts to null is
 * stored as the bare key and comes back as null. The order of entries is not kept on read.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.databean.TypeConverter;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps String keys and T values to and from lists of delimited graph property strings
 */
class GraphMapTypeMarshaller<T> implements TypeMarshaller<Map<String,T>, List<String>> {

    /**
     * The read side splits at the first "|", so keys must not contain it while values may: "a|b|c"
     * reads back as key "a" with value "b|c".
     */
    private static final String DELIMITER = "|";

    private TypeConverter<T> typeConverter;

    GraphMapTypeMarshaller(TypeConverter<T> typeConverter) {
        this.typeConverter = typeConverter;
    }

    @Override
    public List<String> marshal(Map<String,T> value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        }

        List<String> marshalledValues = new ArrayList<>();

        for (Map.Entry<String,T> unmarshalledEntry : value.entrySet()) {
            // The converted value is appended through string concatenation, so any non-null result
            // is stored as its toString text.
            Object marshalledValue = typeConverter.marshal(unmarshalledEntry.getValue());
            if (marshalledValue != null) {
                marshalledValues.add(unmarshalledEntry.getKey() + DELIMITER + marshalledValue);
            } else {
                // E.g. {"x": null} becomes ["x"]. An empty converted value is different: it is
                // stored as "x|" and reads back through the converter from "".
                marshalledValues.add(unmarshalledEntry.getKey());
            }
        }

        return marshalledValues;
    }

    @Override
    public Map<String,T> unmarshal(List<String> value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        // If the list holds the same key twice, the later entry replaces the earlier one.
        Map<String, T> unmarshalledValues = new HashMap<>();

        for (String marshalledEntry : value) {
            int index = marshalledEntry.indexOf(DELIMITER);

            // Entries without a delimiter have a null value
            if (index >= 0) {
                String entryKey = marshalledEntry.substring(0, index);
                String entryValue = marshalledEntry.substring(index + 1);
                T unmarshalledValue = typeConverter.unmarshal(entryValue);
                unmarshalledValues.put(entryKey, unmarshalledValue);
            } else {
                unmarshalledValues.put(marshalledEntry, null);
            }

        }

        return unmarshalledValues;
    }
}
