/*
 * Turns one persistent field's metadata into the FieldMarshaller that copies that field between an
 * entity and a vertex.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

public interface FieldMarshallerFactory {

    FieldMarshaller createFieldMarshaller(PersistentField persistentField);
}
