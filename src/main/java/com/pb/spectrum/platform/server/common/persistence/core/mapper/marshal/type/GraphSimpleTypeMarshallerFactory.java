/*
 * Supplies GraphSimpleTypeMarshaller instances for persistent types named simpleType, each
 * wrapping the TypeConverter that the injected TypeConverterFactory returns for the Java class.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.databean.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * Creates GraphSimpleTypeMarshaller instances
 */
public class GraphSimpleTypeMarshallerFactory implements TypeMarshallerFactory {

    private TypeConverterFactory typeConverterFactory;

    public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // Returns a new marshaller on each call; callers such as TypeMarshallerManager do the
        // caching.
        return new GraphSimpleTypeMarshaller<>(typeConverterFactory.get(persistentType.getType()));
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Matches on the type name alone, so any PersistentType whose getName returns simpleType
        // is accepted.
        return "simpleType".equals(persistentType.getName());
    }
}
