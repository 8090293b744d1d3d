/*
 * Creates a GraphDataBeanTypeMarshaller for persistent types whose name is "dataBeanType", passing
 * on collaborators that were injected through setters. All five setters need to be called before
 * create, because create hands each field to the new marshaller without checking it. The schema
 * manager is queried on every create call, so each marshaller gets the type map that
 * listPersistentTypes returns at that moment.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.databean.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

/**
 * Creates GraphDataBeanTypeMarshaller instances
 */
public class GraphDataBeanTypeMarshallerFactory implements TypeMarshallerFactory {
    private SchemaManager schemaManager;
    /**
     * Given to each created marshaller, which calls create on it with the persistent type of each
     * non-JSON schema entry.
     */
    private TypeMarshallerFactory typeMarshallerFactory;
    /**
     * Used only to get the String converter for the schema list.
     */
    private TypeConverterFactory typeConverterFactory;
    private VertexFactory vertexFactory;
    private ObjectMapper objectMapper;

    public void setSchemaManager(SchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactory = typeConverterFactory;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // The cast throws ClassCastException if the type is not a DataBeanPersistentType, so
        // accepts should be checked first.
        return new GraphDataBeanTypeMarshaller((DataBeanPersistentType)persistentType, schemaManager.listPersistentTypes(), typeMarshallerFactory, typeConverterFactory, objectMapper, vertexFactory);
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Matching is by the type's name string alone, not by its Java class.
        return "dataBeanType".equals(persistentType.getName());
    }
}
