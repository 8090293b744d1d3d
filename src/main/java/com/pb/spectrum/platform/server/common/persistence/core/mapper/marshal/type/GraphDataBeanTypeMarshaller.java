/*
 * Converts a DataBean, which pairs a schema of key-to-type-name entries with a data map, into a
 * graph vertex and back. marshal labels a new vertex from the persistent type and writes the
 * schema as a list of delimited strings under "_schema". It then writes each data entry as a
 * property, through the marshaller registered for its schema type, or as a class-name-prefixed
 * JSON string for "json" entries. unmarshal reads the schema first and walks its keys, not the
 * stored properties, to rebuild the data map, then has the persistent type create the bean.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.model.DataBean;
import com.pb.spectrum.platform.server.common.databean.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JsonBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.ClassUtils;

/**
 * Maps DataBean instances to and from graph {@link Vertex}s
 */
class GraphDataBeanTypeMarshaller implements TypeMarshaller<DataBean, Vertex> {
    /**
     * Name of the property holding the schema list; it sits on the same vertex as the data
     * properties.
     */
    private static final String SCHEMA_FIELD = "_schema";
    /**
     * Schema type name that selects the JSON path instead of a lookup in persistentTypes.
     */
    private static final String JSON_TYPE = "json";
    /**
     * Separates class name from JSON text; a Java class name cannot contain ":", so splitting at
     * the first one keeps any colons inside the JSON, e.g. "java.util.HashMap:{"a":1}" gives class
     * "java.util.HashMap" and JSON "{"a":1}".
     */
    private static final String TYPE_DELIMITER = ":";

    private DataBeanPersistentType persistentType;
    private TypeMarshallerFactory typeMarshallerFactory;
    private ObjectMapper objectMapper;
    private VertexFactory vertexFactory;
    private GraphMapTypeMarshaller<String> schemaMarshaller;
    /**
     * Persistent types keyed by the type names used as schema values; getTypeMarshaller resolves
     * every non-JSON entry through this map.
     */
    private Map<String, PersistentType> persistentTypes;

    GraphDataBeanTypeMarshaller(DataBeanPersistentType persistentType, Map<String, PersistentType> persistentTypes, TypeMarshallerFactory typeMarshallerFactory, TypeConverterFactory typeConverterFactory, ObjectMapper objectMapper, VertexFactory vertexFactory) {
        this.persistentType = persistentType;
        this.persistentTypes = persistentTypes;
        this.typeMarshallerFactory = typeMarshallerFactory;
        this.objectMapper = objectMapper;
        this.vertexFactory = vertexFactory;
        // Schema values are type-name strings, so a String converter is enough; entries are stored
        // as "key|typeName".
        this.schemaMarshaller = new GraphMapTypeMarshaller<>(typeConverterFactory.get(String.class));
    }

    @Override
    public Vertex marshal(DataBean value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        }

        List<String> labels = GraphUtil.createLabels(persistentType);
        Vertex vertex = vertexFactory.vertex(labels.toArray(new String[labels.size()]));

        Map<String, String> schema = value.getSchema();
        if (schema == null) {
            throw new IllegalArgumentException("schema can not be null");
        }

        // Store the schema of the DataBean
        Object schemaList = schemaMarshaller.marshal(schema, graph, objectVertexMap);
        vertex.setProperty(SCHEMA_FIELD, schemaList);

        Map<String, Object> data = value.getData();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object dataValue = entry.getValue();
            String type = schema.get(key);
            if (type == null) {
                throw new IllegalArgumentException("type can not be null");
            }

            // json is a special, composite type that allows arbitrary JSON to be placed in the DataBean. it is
            // stored as <className><delimiter><json>
            if (type.equals(JSON_TYPE)) {
                // A null JSON value is recorded under Object's class name; the JSON marshaller
                // returns null, and string concatenation turns it into the text null, so the
                // property becomes "java.lang.Object:null".
                String className = Object.class.getCanonicalName();
                Class classType = Object.class;
                if (dataValue != null) {
                    className = dataValue.getClass().getCanonicalName();
                    classType = dataValue.getClass();
                }
                // A marshaller is built per entry because the JSON target type depends on the
                // runtime class of each value.
                PersistentType persistentType = new JsonBeanPersistentType(classType);
                TypeMarshaller typeMarshaller = new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
                String marshalledValue = (String)typeMarshaller.marshal(dataValue, graph, objectVertexMap);
                vertex.setProperty(key, className + TYPE_DELIMITER + marshalledValue);
            } else {
                // Whatever the named type's marshaller returns is stored as the property value
                // unchanged.
                TypeMarshaller typeMarshaller = getTypeMarshaller(type);
                Object marshalledValue = typeMarshaller.marshal(dataValue, graph, objectVertexMap);
                vertex.setProperty(key, marshalledValue);
            }
        }

        return vertex;
    }

    @Override
    public DataBean unmarshal(Vertex value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        // The property is expected to be the list written by marshal; the cast is unchecked.
        List<String> schemaList = (List<String>)value.getProperty(SCHEMA_FIELD);
        Map<String, String> schema = schemaMarshaller.unmarshal(schemaList, vertexObjectMap, graph);
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, String> entry : schema.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue();

            // json is a special, composite type that allows arbitrary JSON to be placed in the DataBean. it is
            // stored as <className><delimiter><json>
            if (type.equals(JSON_TYPE)) {
                // Declared outside the try so the exception message can name the class that failed
                // to load.
                String className = "";
                try {
                    String marshalledValue = (String)value.getProperty(key);
                    // A schema key with no data was never stored, and reads back as null.
                    if (marshalledValue == null) {
                        data.put(key, null);
                        continue;
                    }
                    // A stored string without ":" makes indexOf return -1, and substring then
                    // throws StringIndexOutOfBoundsException, which the catch below does not
                    // handle.
                    className = marshalledValue.substring(0, marshalledValue.indexOf(TYPE_DELIMITER));
                    String jsonValue = marshalledValue.substring(marshalledValue.indexOf(TYPE_DELIMITER) + 1);
                    // The class is loaded through the thread context class loader; a
                    // ClassNotFoundException becomes IllegalArgumentException.
                    PersistentType persistentType = new JsonBeanPersistentType(ClassUtils.forName(className, Thread.currentThread().getContextClassLoader()));
                    TypeMarshaller typeMarshaller = new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
                    Object dataValue = typeMarshaller.unmarshal(jsonValue, vertexObjectMap, graph);
                    data.put(key, dataValue);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Unable to find marshaller field of type: " + className);
                }
            } else {
                TypeMarshaller typeMarshaller = getTypeMarshaller(type);
                // A key with no stored property reaches the type's marshaller as null.
                Object marshalledValue = value.getProperty(key);
                Object dataValue = typeMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph);
                data.put(key, dataValue);
            }
        }

        // This uses the field persistentType; the local variable of the same name exists only
        // inside the JSON branch.
        return (DataBean)persistentType.newInstance(schema, data);
    }

    /**
     * Every schema type other than json must be a key of persistentTypes; an unknown name throws
     * IllegalArgumentException, on write and on read alike.
     */
    private TypeMarshaller getTypeMarshaller(String type) {
        PersistentType persistentType = persistentTypes.get(type);

        if (persistentType != null) {
            return typeMarshallerFactory.create(persistentType);
        } else {
            throw new IllegalArgumentException("Unable to find marshaller field of type: " + type);
        }
    }
}
