/*
 * Serialises any object to JSON text with Jackson, using the persistent type's Java class as the
 * declared type, and parses such text back into that class. A null passes through unchanged in
 * both directions, and IOException is wrapped in PersistenceException. The JSON complex type
 * factory and the DataBean marshaller's "json" entries both create it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

/**
 * Maps arbitrary JSON based beans to and from JSON strings
 */
class GraphJsonBeanTypeMarshaller implements TypeMarshaller<Object, String> {
    private PersistentType persistentType;
    private ObjectMapper objectMapper;

    GraphJsonBeanTypeMarshaller(PersistentType persistentType, ObjectMapper objectMapper) {
        this.persistentType = persistentType;
        this.objectMapper = objectMapper;
    }

    @Override
    public String marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        }

        try {
            StringWriter writer = new StringWriter();
            // writerFor makes Jackson serialise against the declared class rather than the value's
            // runtime class; on the DataBean path the two are the same class.
            ObjectWriter objectWriter = objectMapper.writerFor(persistentType.getType());
            objectWriter.writeValue(writer, value);
            return writer.toString();
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public Object unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        try {
            StringReader reader = new StringReader(value);
            // The text null parses to a null result, which is how a stored "java.lang.Object:null"
            // DataBean entry reads back.
            return objectMapper.readValue(reader, persistentType.getType());
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }
}
