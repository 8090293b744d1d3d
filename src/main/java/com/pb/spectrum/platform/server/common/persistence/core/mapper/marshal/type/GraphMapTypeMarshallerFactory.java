/*
 * Builds a GraphMapTypeMarshaller for persistent types named "mapType", choosing the value
 * converter from the collection's value type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.databean.TypeConverter;
import com.pb.spectrum.platform.server.common.databean.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * Creates GraphMapTypeMarshaller instances
 */
public class GraphMapTypeMarshallerFactory implements TypeMarshallerFactory {

    private TypeConverterFactory typeConverterFactory;

    public GraphMapTypeMarshallerFactory(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // Only the value type is consulted, because map keys are always stored as strings; a
        // non-collection type fails this cast.
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType)persistentType;
        // The converter is fetched once per create and fixed for the life of the marshaller it is
        // given to.
        TypeConverter typeConverter = typeConverterFactory.get(collectionPersistentType.getValueType().getType());
        return new GraphMapTypeMarshaller<>(typeConverter);
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        return "mapType".equals(persistentType.getName());
    }
}
