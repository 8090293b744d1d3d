/*
 * Builds a GraphEntityTypeMarshaller for persistent types named "entityType" and fills in its
 * field marshallers. The order matters: the marshaller is put into the TypeMarshallerManager
 * before any field marshaller is created, and a field whose type is this same entity then gets the
 * registered instance instead of starting another create. Field marshallers are appended to a list
 * the marshaller already holds, so it must not be used before create returns.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerManager;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates GraphEntityTypeMarshaller instances
 */
public class GraphEntityTypeMarshallerFactory implements TypeMarshallerFactory {

    private FieldMarshallerFactory fieldMarshallerFactory;
    private TypeMarshallerManager typeMarshallerManager;
    private VertexFactory vertexFactory;

    public GraphEntityTypeMarshallerFactory(FieldMarshallerFactory fieldMarshallerFactory, TypeMarshallerManager typeMarshallerManager, VertexFactory vertexFactory) {
        this.fieldMarshallerFactory = fieldMarshallerFactory;
        this.typeMarshallerManager = typeMarshallerManager;
        this.vertexFactory = vertexFactory;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // Throws ClassCastException for anything other than a NodeEntityPersistentType; callers
        // rely on accepts.
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;

        // Handed to the marshaller while still empty; the marshaller keeps this same reference, so
        // the additions below are visible to it.
        List<FieldMarshaller> fieldMarshallers = new ArrayList<>();

        GraphEntityTypeMarshaller entityTypeMarshaller = new GraphEntityTypeMarshaller(nodeEntityPersistentType, fieldMarshallers, vertexFactory, typeMarshallerManager);

        // Add the entity type marshaller to the cache so we won't recurse forever
        typeMarshallerManager.put(persistentType, entityTypeMarshaller);

        // The key field, when the type has one, is added first, so it is written and read before
        // the other fields.
        PersistentField keyField = nodeEntityPersistentType.getKeyPersistentField();
        if(keyField!=null) {
            FieldMarshaller fieldMarshaller = fieldMarshallerFactory.createFieldMarshaller(keyField);
            fieldMarshallers.add(fieldMarshaller);
        }
        nodeEntityPersistentType.getFields().forEach(persistentField -> {
            FieldMarshaller marshaller = fieldMarshallerFactory.createFieldMarshaller(persistentField);
            fieldMarshallers.add(marshaller);
        });

        return entityTypeMarshaller;
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Selection is by type name only.
        return "entityType".equals(persistentType.getName());
    }
}
