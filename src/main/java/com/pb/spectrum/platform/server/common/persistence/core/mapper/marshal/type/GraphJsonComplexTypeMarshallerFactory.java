/*
 * Creates JSON-string marshallers for persistent types named "jsonComplexType". The ObjectMapper
 * must be set before create is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * Creates GraphJsonBeanTypeMarshaller instances
 */
public class GraphJsonComplexTypeMarshallerFactory implements TypeMarshallerFactory {
    /**
     * Shared by every marshaller this factory creates.
     */
    private ObjectMapper objectMapper;

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        return new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        return "jsonComplexType".equals(persistentType.getName());
    }
}
